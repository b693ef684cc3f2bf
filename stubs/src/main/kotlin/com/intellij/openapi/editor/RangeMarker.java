// Stand-in for the core's RangeMarker: the core's copy lacks `getDocument` and `getTextRange`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import java.util.Comparator;
import org.jetbrains.annotations.NotNull;

public interface RangeMarker extends Segment, UserDataHolder {
  Comparator<? super RangeMarker> BY_START_OFFSET = BY_START_OFFSET_THEN_END_OFFSET;

  @NotNull Document getDocument();
  @Override int getStartOffset();
  @Override int getEndOffset();
  boolean isValid();
  boolean isGreedyToRight();
  boolean isGreedyToLeft();
  void dispose();
  default @NotNull TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset()); }
}
