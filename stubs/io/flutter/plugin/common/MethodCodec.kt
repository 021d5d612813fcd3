// Stand-in for Flutter's method codecs: the stand-in passes values as they are, so a codec is only a name.
package io.flutter.plugin.common

interface MethodCodec

class StandardMethodCodec private constructor() : MethodCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
