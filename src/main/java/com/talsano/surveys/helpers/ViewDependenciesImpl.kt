/*
 * Returns the same loader that was passed to the constructor on every call.
 */
package com.talsano.surveys.helpers

import com.talsano.surveys.infrastructure.network.image.TalsanoImageLoader

internal class ViewDependenciesImpl(private val imageLoader: TalsanoImageLoader) : ViewDependencies {

    override fun provideImageLoader(): TalsanoImageLoader = imageLoader
}
