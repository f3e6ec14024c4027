/*
 * Runs Gradle as a separate offline process against the example project or a generated build, then
 * checks its printed text for version codes or an error message. The gradle helper merges stderr
 * into stdout and ignores the exit code, so every assertion rests on output text alone.
 */
package com.galtadex.android.versioning

import org.junit.Test

class AndroidVersioningPluginTest {

    static String gradle(File dir, String... arguments) {
        def command = ['gradle', '--offline', '-p', dir.path] + arguments.toList()
        def process = new ProcessBuilder(command).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = process.inputStream.text
        process.waitFor()
        output
    }

    @Test
    void setsVersionCodeOfApplication() {
        assert gradle(new File('example'), ':app:makeVersionCode').contains('app versionCode 1020300')
    }

    @Test
    void setsVersionCodeOfLibrary() {
        assert gradle(new File('example'), ':library:makeVersionCode').contains('library versionCode 1020204')
    }

    @Test
    void countsReleaseCandidateWithoutNumberAndGeneralAvailability() {
        // Only the version name property differs between the two runs, so the two expected codes
        // show how each suffix is counted.
        assert gradle(new File('example'), '-PversionName=1.2.3-rc').contains('app versionCode 1020200')
        assert gradle(new File('example'), '-PversionName=1.2.3-ga').contains('app versionCode 1020300')
    }

    @Test
    void failsWithoutAndroidPlugin() {
        File dir = File.createTempDir()
        // The generated build applies the plugin without any Android plugin, loading it from
        // target/classes under the working directory.
        new File(dir, 'build.gradle').text = """
            buildscript {
                repositories { maven { url 'file:///usr/share/maven-repo' } }
                dependencies {
                    classpath 'com.android.tools.build:gradle:debian'
                    classpath files('${new File('target/classes').absolutePath}')
                }
            }
            apply plugin: 'com.galtadex.android.versioning'
        """
        assert gradle(dir, 'help').contains("Must be applied to valid 'android' or 'android-library' project.")
    }
}
