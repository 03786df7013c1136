/*
 * Applies ByteCipher.process with a fixed key in both directions; decrypt also passes the output
 * through HttpCall.decode.
 */
package app.net.client.listener.codec;

import app.core.client.listener.protocol.HttpCall;

public class ByteCodec {
   public final String key;

   public ByteCodec(String key) {
      this.key = key;
   }

   public byte[] encrypt(byte[] data) {
      try {
         return ByteCipher.process(data, this.key);
      } catch (Exception e) {
         throw new RuntimeException("impossible", e);
      }
   }

   public byte[] decrypt(byte[] data) {
      try {
         return HttpCall.decode(ByteCipher.process(data, this.key));
      } catch (Exception e) {
         throw new RuntimeException("impossible", e);
      }
   }
}
