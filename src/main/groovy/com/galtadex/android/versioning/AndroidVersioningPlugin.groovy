/*
 * Gradle plugin that derives the Android versionCode from defaultConfig's versionName. Applying it
 * requires the Android application or library plugin. After evaluation it registers a
 * makeVersionCode task whose configuration closure parses major.minor.patch with an optional rc or
 * ga suffix and writes the packed integer back to defaultConfig.
 */
package com.galtadex.android.versioning

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.StopExecutionException

class AndroidVersioningPlugin implements Plugin<Project> {
    final logger = Logging.getLogger(AndroidVersioningPlugin)

    @Override
    void apply(Project project) {

        logger.info "Applying AndroidVersioningPlugin"

        // Only plugins applied earlier count, so this one must be applied after the Android
        // plugin.
        if (!hasAndroidPlugin(project)) {
            throw new StopExecutionException("Must be applied to valid 'android' or 'android-library' project.")
        }

        project.afterEvaluate {
            // The closure configures the task, so the code is computed when afterEvaluate creates
            // it, not when the task runs.
            project.tasks.create("makeVersionCode") {

                logger.info("makeVersionCode called")

                def NO_CANDIDATE = "100"

                def major
                def minor
                def patch
                // Without an rc suffix the candidate is 100, which ranks a release above its
                // candidates.
                def candidate = NO_CANDIDATE

                def versionName = project.android.defaultConfig.versionName

                println "VERSION_NAME: ${versionName}"

                // Example: 1.2.3-rc4 becomes ["1", "2", "3rc4"], and three dot-separated parts are
                // expected.
                def versionArray = versionName.toLowerCase().replaceAll("-", "").tokenize(".")
                major = versionArray[0]
                minor = versionArray[1]
                patch = versionArray[2]

                if (patch?.contains("rc")) {
                    // tokenize splits on each r or c character, so 3rc4 gives [3, 4], while a bare
                    // 3rc gives [3] and candidate 0.
                    def numbers = patch.tokenize("rc")
                    patch = numbers[0]
                    def rc = numbers[1]
                    if (rc) {
                        candidate = rc
                    } else {
                        candidate = 0
                    }
                } else if (patch?.contains("ga")) {
                    def numbers = patch.tokenize("ga")
                    patch = numbers[0]
                }

                //ALL MUST BE INTEGERS
                (major, minor, patch, candidate) = [major, minor, patch, candidate].collect { it.toInteger() }

                // Patch is decremented, so release 1.2.3 gives 1020300 while 1.2.3-rc4 gives
                // 1020204.
                project.android.defaultConfig.versionCode(major * 1000000 + minor * 10000 + --patch * 100 + candidate)
                logger.info("Assigned buildVersionCode = ${project.android.defaultConfig.versionCode}")
            }

            project.tasks.makeVersionCode.group = "android-versioning-plugin"
            project.tasks.makeVersionCode.description = "Calculates version code for an application."

        }

    }

    static def hasAndroidPlugin(Project project) {
        return project.plugins.hasPlugin(AppPlugin) || project.plugins.hasPlugin(LibraryPlugin)
    }
}
