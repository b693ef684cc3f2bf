package com.android.studio.ml.proto;

import aida.com.google.protobuf.ByteString;
import aida.com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read accessors shared by BotHistoryEntry and its builder, so callers can inspect either without
 * converting. For fields with a has method, only that method tells an unset field from one holding
 * its default value. The *Value getters return the raw wire number, which can be a number the
 * generated enum does not name.
 */
public interface BotHistoryEntryOrBuilder extends MessageOrBuilder {

  /**
   * <pre>
   * Identifies the kind of entry in the history.
   * </pre>
   *
   * @return The enum numeric value on the wire for kind.
   */
  int getKindValue();

  /**
   * <pre>
   * Identifies the kind of entry in the history.
   * </pre>
   *
   * @return The kind.
   */
  com.android.studio.ml.proto.BotHistoryEntry.EntryKind getKind();

  /**
   * <pre>
   * Text that should be displayed to screen.
   * </pre>
   *
   * @return Whether the text field is set.
   */
  boolean hasText();

  /**
   * <pre>
   * Text that should be displayed to screen.
   * </pre>
   *
   * @return The text.
   */
  String getText();

  /**
   * <pre>
   * Text that should be displayed to screen.
   * </pre>
   *
   * @return The bytes for text.
   */
  ByteString
      getTextBytes();

  /**
   * <pre>
   * The programming language.
   * Deprecated: Do not write new code that uses this.
   * </pre>
   *
   * @return Whether the language field is set.
   */
  @java.lang.Deprecated
  boolean hasLanguage();

  /**
   * <pre>
   * The programming language.
   * Deprecated: Do not write new code that uses this.
   * </pre>
   *
   * @return The enum numeric value on the wire for language.
   */
  @java.lang.Deprecated
  int getLanguageValue();

  /**
   * <pre>
   * The programming language.
   * Deprecated: Do not write new code that uses this.
   * </pre>
   *
   * @return The language.
   */
  @java.lang.Deprecated com.android.studio.ml.proto.BotHistoryEntry.Language getLanguage();

  /**
   * @return Whether the verified field is set.
   */
  boolean hasVerified();

  /**
   * @return The verified.
   */
  boolean getVerified();

  /**
   * @return Whether the block field is set.
   */
  boolean hasBlock();

  /**
   * @return The block.
   */
  com.android.studio.ml.proto.BotHistoryEntry.Block getBlock();

  /**
   * Read-only view of block that avoids building a nested message when called on a builder; check
   * hasBlock() first, since an unset block reads as the default instance rather than null.
   */
  com.android.studio.ml.proto.BotHistoryEntry.BlockOrBuilder getBlockOrBuilder();

  /**
   * @return Whether the mimeType field is set.
   */
  boolean hasMimeType();

  /**
   * @return The mimeType.
   */
  String getMimeType();

  /**
   * @return The bytes for mimeType.
   */
  ByteString
      getMimeTypeBytes();

  /**
   * <pre>
   * Attachments.
   * </pre>
   */
  java.util.List<com.android.studio.ml.proto.BotHistoryEntry.Attachment>
      getAttachmentsList();
  /**
   * <pre>
   * Attachments.
   * </pre>
   */
  com.android.studio.ml.proto.BotHistoryEntry.Attachment getAttachments(int index);
  /**
   * <pre>
   * Attachments.
   * </pre>
   */
  int getAttachmentsCount();
  /**
   * <pre>
   * Attachments.
   * </pre>
   */
  java.util.List<? extends com.android.studio.ml.proto.BotHistoryEntry.AttachmentOrBuilder>
      getAttachmentsOrBuilderList();
  /**
   * <pre>
   * Attachments.
   * </pre>
   */
  com.android.studio.ml.proto.BotHistoryEntry.AttachmentOrBuilder getAttachmentsOrBuilder(
      int index);
}
