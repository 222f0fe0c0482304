/*
 * Declares an Exception subclass that carries only a message and no cause.
 */
package com.zentano.shuhe.format

class ImportException(message: String) : Exception(message)
