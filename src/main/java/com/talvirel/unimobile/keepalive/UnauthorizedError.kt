package com.talvirel.unimobile.keepalive

/** The keepalive endpoint answered 401: the credentials are not accepted, so the report is not retried. */
class UnauthorizedError(message: String) : Exception(message)
