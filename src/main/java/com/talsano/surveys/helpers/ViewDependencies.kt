/*
 * An interface with one method that provides a TalsanoImageLoader.
 */
package com.talsano.surveys.helpers

import com.talsano.surveys.infrastructure.network.image.TalsanoImageLoader

internal interface ViewDependencies {
    fun provideImageLoader(): TalsanoImageLoader
}
