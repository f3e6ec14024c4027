/*
 * Holds a build version name and code as plain mutable properties.
 */
package com.galtadex.android.versioning

class AndroidVersioningExtension {
    String buildVersionName
    Integer buildVersionCode
}
