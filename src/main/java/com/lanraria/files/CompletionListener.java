/*
 * Declares a callback that receives an exception plus any number of further values.
 */
package com.lanraria.files;

public interface CompletionListener
 {
     void Completed(Exception error, Object... args);
 }
