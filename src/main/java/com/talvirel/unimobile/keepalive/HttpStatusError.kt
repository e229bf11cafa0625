package com.talvirel.unimobile.keepalive

/** The keepalive endpoint answered with a status other than 200 and 401. */
class HttpStatusError(val statusCode: Int) : Exception("unexpected status code $statusCode")
