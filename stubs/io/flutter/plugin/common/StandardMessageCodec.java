// Stand-in for Flutter's StandardMessageCodec (the engine is a host, not rebuilt): messages pass
// in process as the values they are, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
}
