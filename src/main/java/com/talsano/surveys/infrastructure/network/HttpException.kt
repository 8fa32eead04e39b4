package com.talsano.surveys.infrastructure.network

/**
 * A request that the server answered with an error; responseCode is the HTTP status code.
 */
class HttpException(val responseCode: Int) : Exception("HTTP error $responseCode")
