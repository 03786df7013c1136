/*
 * Because a null result is not cached, the delegate is called again on each later get until it
 * returns non-null; synchronization keeps those calls one at a time.
 */
package app.lazy;

// Caches the delegate's result once it is non-null.
public final class LazyValue implements ResultWrapper {
   public final ResultWrapper delegate;
   public Object value = null;

   public LazyValue(ResultWrapper delegate) {
      this.delegate = delegate;
   }

   @Override
   public synchronized Object getImpl() {
      if (this.value == null) {
         this.value = this.delegate.getImpl();
      }

      return this.value;
   }
}
