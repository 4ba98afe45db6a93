// Stand-in for the shaded Gson LinkedTreeMap that the configuration library hands out for JSON
// objects, which no registry serves: an insertion-ordered map.
package shade.com.google.shadegson.shadeinternal

class LinkedTreeMap[K, V] extends java.util.LinkedHashMap[K, V]
