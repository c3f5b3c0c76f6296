/*
 * Static factory helpers that wrap an IOException as unchecked or build a NoSuchFileException from
 * a string.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.NoSuchFileException

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
        @JvmStatic
        fun m(e: IOException): UncheckedIOException = UncheckedIOException(e)
        @JvmStatic
        fun m(s: String): NoSuchFileException = NoSuchFileException(s)
        /**
         * This method and m$1 have empty bodies, so calling them has no effect.
         */
        @JvmStatic
        fun m() {}
        @JvmStatic
        fun `m$1`() {}
    }
