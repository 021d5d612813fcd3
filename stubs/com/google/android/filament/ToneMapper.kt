// Stand-in for Filament's ToneMapper: the tone mapping operator a ColorGrading is built with.
package com.google.android.filament

open class ToneMapper internal constructor() {
    class ACES : ToneMapper()
}
