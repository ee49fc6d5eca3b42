/*
 * Holds a four-part dotted version that orders field by field from major to revision and parses
 * strings leniently, so parsed values can be compared, hashed and printed back.
 */
package com.mellarel.sb

class Version(
    val major: Int = 0,
    val minor: Int = 0,
    val build: Int = 0,
    val revision: Int = 0
) : Comparable<Version> {
    override fun compareTo(other: Version) = major.compareTo(other.major)
        .takeIf { it != 0 }
        ?: minor.compareTo(other.minor)
            .takeIf { it != 0 }
        ?: build.compareTo(other.build)
            .takeIf { it != 0 }
        ?: revision.compareTo(other.revision)

    override fun equals(other: Any?): Boolean = other is Version &&
            major == other.major &&
            minor == other.minor &&
            build == other.build &&
            revision == other.revision

    override fun hashCode() = ((major * 31 + minor) * 31 + build) * 31 + revision

    override fun toString(): String = "$major.$minor.$build.$revision"

    companion object {
        @JvmStatic
        fun parse(string: String): Version? {
            // Missing or non-numeric trailing parts default to 0; a non-numeric major yields null.
            val iterator = string.split('.').listIterator()
            if (!iterator.hasNext()) {
                return null
            }

            val major = iterator.next().toIntOrNull() ?: return null
            val minor = if (iterator.hasNext()) iterator.next().toIntOrNull() ?: 0 else 0
            val build = if (iterator.hasNext()) iterator.next().toIntOrNull() ?: 0 else 0
            val revision = if (iterator.hasNext()) iterator.next().toIntOrNull() ?: 0 else 0

            return Version(major, minor, build, revision)
        }
    }
}
