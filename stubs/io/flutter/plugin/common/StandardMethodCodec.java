// Stand-in for the Flutter engine's StandardMethodCodec (the engine can't be had here): the stand-in
// messenger hands values over as they are, so the codec only names the encoding.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
