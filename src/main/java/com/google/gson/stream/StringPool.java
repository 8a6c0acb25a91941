package com.google.gson.stream;

/**
 * A string pool. First, we look up Strings by their content. If that doesn't succeed, we create the String by copying a
 * character array and remember it in the pool.
 */
final class StringPool {

    private final String[] pool = new String[512];

    public String get(char[] contents, int start, int length) {
        /*
         * Make a quick but reasonable hash of the string contents, then scramble the bits a little so that
         * ["ab", "bc"] and ["bc", "ab"] don't collide.
         */
        int hashCode = 0;
        for (int i = start; i < start + length; i++) {
            hashCode = (hashCode * 31) + contents[i];
        }
        hashCode ^= (hashCode >>> 20) ^ (hashCode >>> 12);
        hashCode = hashCode ^ (hashCode >>> 7) ^ (hashCode >>> 4);

        // The pool size is a power of two, so masking with length - 1 gives a slot from 0 to 511.
        // A size that is not a power of two would leave some slots unused.
        int index = hashCode & (pool.length - 1);
        String pooled = pool[index];
        // Each slot holds one string. A miss replaces it, so the pool never holds more than 512
        // strings.
        if (pooled == null || pooled.length() != length) {
            String result = new String(contents, start, length);
            pool[index] = result;
            return result;
        }

        // Comparing char by char avoids creating a String just to test for equality.
        for (int i = 0; i < length; i++) {
            if (pooled.charAt(i) != contents[start + i]) {
                String result = new String(contents, start, length);
                pool[index] = result;
                return result;
            }
        }
        return pooled;
    }
}
