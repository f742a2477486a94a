/*
 * Application-wide holder of shared services, each built lazily on first access and then reused
 * for the process lifetime. Kotlin's default lazy is synchronized, so concurrent first reads still
 * build one instance. Getters chain, so reading one property can build several: bookRepository
 * pulls in the database, the asset retriever and the publication opener. The publication opener
 * also pulls in the shared Readium client. One OkHttpClient serves the translator, the sarphatApi
 * client and the speaker.
 */
package com.nordaria.reader

import android.app.Application
import com.nordaria.reader.api.DefinitionFetcher
import com.nordaria.reader.api.MissReporter
import com.nordaria.reader.api.SarphatApi
import com.nordaria.reader.data.AppDatabase
import com.nordaria.reader.data.BookRepository
import com.nordaria.reader.data.DictionaryRepository
import com.nordaria.reader.translate.GtxTranslator
import com.nordaria.reader.translate.Translator
import com.nordaria.reader.tts.Speaker
import okhttp3.OkHttpClient
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

class App : Application() {

    /** Single Readium HTTP backend shared by the asset retriever and the publication parser. */
    val readiumHttpClient: DefaultHttpClient by lazy {
        DefaultHttpClient()
    }

    val assetRetriever: AssetRetriever by lazy {
        // The content resolver lets the retriever read content URIs as well as fetching through
        // the shared Readium client.
        AssetRetriever(contentResolver = contentResolver, httpClient = readiumHttpClient)
    }

    val publicationOpener: PublicationOpener by lazy {
        // No PDF factory is passed, so the parser has no PDF engine.
        PublicationOpener(
            publicationParser = DefaultPublicationParser(
                context = this,
                httpClient = readiumHttpClient,
                assetRetriever = assetRetriever,
                pdfFactory = null
            )
        )
    }

    /**
     * Reached first through bookRepository or translator, whichever is used first.
     */
    val database: AppDatabase by lazy { AppDatabase.get(this) }

    val bookRepository: BookRepository by lazy {
        BookRepository(
            context = this,
            bookDao = database.bookDao(),
            annotationDao = database.annotationDao(),
            assetRetriever = assetRetriever,
            publicationOpener = publicationOpener
        )
    }

    /**
     * One OkHttp instance keeps a single connection pool and dispatcher for every network caller
     * below.
     */
    val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    val translator: Translator by lazy {
        // Translations go through a DAO from the same database, so results can be stored between
        // requests.
        GtxTranslator(okHttpClient, database.translationCacheDao())
    }

    /**
     * These services receive the Application itself, which outlives any activity.
     */
    val dictionaryRepository: DictionaryRepository by lazy { DictionaryRepository(this) }

    val sarphatApi: SarphatApi by lazy { SarphatApi(okHttpClient) }

    val missReporter: MissReporter by lazy { MissReporter(this) }

    val definitions: DefinitionFetcher by lazy {
        DefinitionFetcher(this)
    }

    val speaker: Speaker by lazy {
        Speaker(this, okHttpClient)
    }
}
