// Test-only stand-ins: see client/HttpClient.kt.
package org.apache.http

interface HttpResponse
interface StatusLine
interface HttpEntity
interface Header
