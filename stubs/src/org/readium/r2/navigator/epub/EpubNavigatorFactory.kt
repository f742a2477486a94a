// Stand-in for Readium's org.readium.r2.navigator.epub.EpubNavigatorFactory (readium-navigator):
// the fragment factory that builds the EPUB navigator for one publication.
package org.readium.r2.navigator.epub

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFactory(private val publication: Publication) {

    /**
     * The listener argument is dropped here, while Readium hands it on to the fragment it builds.
     */
    fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences,
        listener: EpubNavigatorFragment.Listener?,
        configuration: EpubNavigatorFragment.Configuration,
    ): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == EpubNavigatorFragment::class.java.name) {
                EpubNavigatorFragment(publication, initialLocator, initialPreferences, configuration)
            } else {
                super.instantiate(classLoader, className)
            }
    }
}
