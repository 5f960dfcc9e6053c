/*
 * Wraps an int as a hash key: it equals any IntKey with the same value and hashes to that value.
 */
package unnamed;

public final class IntKey{
 
 public int value;
 
 public IntKey(){}

 public IntKey(int value){
  this.value = value;
 }

 public final int hashCode(){
  return value;
 }

 public final boolean equals(Object key){
  if(key instanceof IntKey){
   final IntKey intkey = (IntKey)key;
   if(intkey.value == this.value) return true;
   else return false;
  } else return false;
 }


}
