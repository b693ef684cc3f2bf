// Stand-in for the core's Document: the core's copy lacks `createRangeMarker`, `insertString` and `removeDocumentListener`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface Document extends UserDataHolder {
  Document[] EMPTY_ARRAY = new Document[0];

  default @NotNull String getText() { return getImmutableCharSequence().toString(); }
  default @NotNull CharSequence getCharsSequence() { return getImmutableCharSequence(); }
  @NotNull CharSequence getImmutableCharSequence();
  default int getTextLength() { return getImmutableCharSequence().length(); }
  int getLineCount();
  int getLineNumber(int offset);
  int getLineStartOffset(int line);
  int getLineEndOffset(int line);
  void replaceString(int startOffset, int endOffset, @NotNull CharSequence s);
  boolean isWritable();
  long getModificationStamp();
  default void addDocumentListener(@NotNull DocumentListener listener) { }
  default void setReadOnly(boolean isReadOnly) { }
  void setText(@NotNull CharSequence text);
  default boolean isInBulkUpdate() { return false; }

  /** A marker of the text from [startOffset] to [endOffset] that follows this document's edits. */
  default @NotNull RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return new DocumentRangeMarker(this, startOffset, endOffset);
  }

  default @NotNull RangeMarker createRangeMarker(@NotNull TextRange range) { return createRangeMarker(range.getStartOffset(), range.getEndOffset()); }

  default void insertString(int offset, @NotNull CharSequence s) { replaceString(offset, offset, s); }

  default void removeDocumentListener(@NotNull DocumentListener listener) {
    com.google.tools.aiplugin.editor.prediction.DocumentListenersKt.removeDocumentListener(this, listener);
  }
}
