/*
 * Exception with a string code: either an ErrorCode's name, with its desc as the default message,
 * or a caller-given code.
 */
package com.beldavel.plugins.pose

class MykException : Exception {

    val code: String

    constructor(errorCode: ErrorCode, message: String? = null) : super(
        message ?: errorCode.desc
    ) {
        this.code = errorCode.name
    }

    constructor(code: String, message: String) : super(message) {
        this.code = code
    }

    constructor(code: String, message: String, cause: Throwable) : super(message, cause) {
        this.code = code
    }

}
