package com.talsano.surveys.infrastructure.network.image

/**
 * The survey views' image loader, which they get through ViewDependencies. Nothing in the library
 * calls a member of it, so it declares none.
 */
interface TalsanoImageLoader
