/*
 * Defines a DSL marker that stops nested builder lambdas from implicitly using outer annotated
 * receivers.
 */
package com.fenretia

@DslMarker
annotation class FenretiaDsl
