// Stand-in for App Check's Play Integrity provider factory (not served here): a plain marker that
// FirebaseAppCheck keeps; no device attestation.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

/**
 * Empty; the real one creates Play Integrity providers.
 */
class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
