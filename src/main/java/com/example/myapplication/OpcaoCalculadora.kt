/*
 * Pairs an option's value with its display text.
 */
package com.example.myapplication

data class OpcaoCalculadora(val value: String, val text: String)
