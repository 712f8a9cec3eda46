// Test-only stand-ins (with ../LegadoApache.kt). Volley names Android's legacy Apache HTTP client, used only below
// API 9, and the JVM's verifier loads these interfaces when it checks Volley's classes; android-all has none of them,
// so Volley.newRequestQueue fails in Robolectric without them. The clean fix is a test-scope
// org.apache.httpcomponents:httpclient dependency in pom.xml.
package org.apache.http.client

interface HttpClient
