package unnamed;

public final class PairLookup {
   private Object[] keys;
   private Object[] values;

   public PairLookup(Object[] keys, Object[] values) {
      this.keys = keys;
      this.values = values;
   }

   /**
    * Each key is a short[2]; the first matching pair wins, and null means no match.
    */
   public final Object[] lookup(int a, int b) {
      for(int i = 0; i < this.keys.length; ++i) {
         short[] pair;
         if((pair = (short[])this.keys[i])[0] == a && pair[1] == b) {
            return (Object[]) this.values[i];
         }
      }

      return null;
   }
}
