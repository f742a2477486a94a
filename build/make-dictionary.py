#!/usr/bin/env python3
"""Makes src/main/assets/dictionary.db.enc, the small English dictionary bundled with the app.

Tables as DictionaryRepository reads them: dictionary(_id, word, stripword, definition) and
wordforms(form, dict_id). The SQLite file is encrypted the way DictionaryRepository decrypts it
(OpenSSL salted, PBKDF2-SHA256, 100,000 rounds, AES-256-CBC) with the passphrase of DictKey.kt.
Run from the project root: python3 build/make-dictionary.py
"""
import os, re, sqlite3, subprocess, tempfile, unicodedata

# word, part of speech, senses ("; " between senses), inflected forms
ENTRIES = [
    ("book", "noun", "a written work made of pages bound together or kept as one file; a long work divided into chapters", "books"),
    ("read", "verb", "to look at written words and take in what they say; to say written words aloud", "reads reading"),
    ("reader", "noun", "a person who reads; a device or program for reading books", "readers"),
    ("page", "noun", "one side of a sheet of paper in a book; the text shown on a screen at one time", "pages"),
    ("word", "noun", "a unit of language with a meaning of its own, written with spaces on either side", "words"),
    ("dictionary", "noun", "a book or list of words in order, telling what each one means", "dictionaries"),
    ("library", "noun", "a collection of books; a room or building where books are kept", "libraries"),
    ("chapter", "noun", "one of the main parts into which a book is divided", "chapters"),
    ("highlight", "verb", "to mark part of a text with a bright colour so that it stands out", "highlights highlighted highlighting"),
    ("note", "noun", "a short piece of writing kept to help you remember something", "notes"),
    ("mark", "verb", "to put a sign on something; to show where something is", "marks marked marking"),
    ("open", "verb", "to move something so that it is no longer shut; to start using a book or file", "opens opened opening"),
    ("close", "verb", "to shut something; to stop using a book or file", "closes closed closing"),
    ("turn", "verb", "to move round; to move a page so that the next one shows", "turns turned turning"),
    ("tap", "verb", "to touch something lightly and quickly", "taps tapped tapping"),
    ("cover", "noun", "the outside of a book, often with its title and a picture", "covers"),
    ("light", "noun", "what makes it possible to see; a lamp", "lights"),
    ("bright", "adjective", "giving out much light; strong and clear in colour", "brighter brightest"),
    ("lamp", "noun", "a device that gives light", "lamps"),
    ("harbour", "noun", "a sheltered stretch of water where ships stay safe", "harbours"),
    ("go", "verb", "to move from one place to another", "goes going went gone"),
    ("be", "verb", "to exist; to have a quality or state", "am is are was were been being"),
    ("good", "adjective", "of high quality; pleasing", "better best"),
    ("child", "noun", "a young person", "children"),
    ("mouse", "noun", "a small animal with a long tail; a device moved by hand to point on a screen", "mice"),
    ("write", "verb", "to put words on paper or a screen", "writes writing wrote written"),
    ("speak", "verb", "to say words aloud", "speaks speaking spoke spoken"),
    ("voice", "noun", "the sound a person makes when speaking or singing", "voices"),
    ("translate", "verb", "to give the meaning of words in another language", "translates translated translating"),
    ("shelf", "noun", "a flat board fixed to a wall for keeping things on", "shelves"),
    ("she", "pronoun", "the woman or girl spoken of", ""),
    ("sheep", "noun", "a farm animal kept for its wool and meat", ""),
    ("shell", "noun", "the hard outer covering of an egg, a nut or some animals", "shells"),
    ("shelter", "noun", "a place that gives protection from weather or danger", "shelters"),
    ("resume", "verb", "to begin again after a pause", "resumes resumed resuming"),
    ("résumé", "noun", "a short account of a person's education and work; a summary", "résumés"),
    ("café", "noun", "a small restaurant serving drinks and light meals", "cafés cafes"),
    ("don't", "contraction", "do not", ""),
    ("well-known", "adjective", "known by many people", ""),
    ("ice cream", "noun", "a sweet frozen food made from milk or cream", ""),
    ("look up", "phrasal verb", "to search for a word or fact in a book or list", ""),
    ("alpha", "noun", "the first letter of the Greek alphabet (Α, α)", "alphas"),
    ("α", "symbol", "alpha, the first letter of the Greek alphabet", ""),
    ("π", "symbol", "pi, the sixteenth letter of the Greek alphabet; the ratio of a circle's circumference to its diameter, about 3.14159", ""),
]


def strip(word):
    plain = "".join(c for c in unicodedata.normalize("NFKD", word) if not unicodedata.combining(c))
    return plain.lower().replace("\u2019", "'")


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    key_src = open(os.path.join(root, "src/main/java/com/nordaria/reader/data/DictKey.kt")).read()
    passphrase = re.search(r'fun get\(\): String = "([^"]*)"', key_src).group(1)
    with tempfile.TemporaryDirectory() as tmp:
        db_path = os.path.join(tmp, "dictionary.db")
        db = sqlite3.connect(db_path)
        db.executescript("""
            CREATE TABLE dictionary(_id INTEGER PRIMARY KEY, word TEXT NOT NULL, stripword TEXT NOT NULL,
                                    definition TEXT NOT NULL);
            CREATE TABLE wordforms(form TEXT NOT NULL, dict_id INTEGER NOT NULL REFERENCES dictionary(_id));
            CREATE INDEX dictionary_stripword ON dictionary(stripword);
            CREATE INDEX wordforms_form ON wordforms(form);
        """)
        for word, pos, senses, forms in ENTRIES:
            items = "".join(f"<li>{s}</li>" for s in senses.split("; "))
            html = f"<b>{word}</b> <i>{pos}</i><ol>{items}</ol>"
            cur = db.execute("INSERT INTO dictionary(word, stripword, definition) VALUES (?, ?, ?)",
                             (word, strip(word), html))
            for form in forms.split():
                db.execute("INSERT INTO wordforms(form, dict_id) VALUES (?, ?)", (form, cur.lastrowid))
        db.commit()
        db.execute("VACUUM")
        db.close()
        subprocess.run(["openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-iter", "100000", "-md", "sha256",
                        "-salt", "-in", db_path, "-out", os.path.join(root, "src/main/assets/dictionary.db.enc"),
                        "-pass", "pass:" + passphrase], check=True)


if __name__ == "__main__":
    main()
