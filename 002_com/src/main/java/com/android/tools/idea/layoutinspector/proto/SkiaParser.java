/*
 * Defines four protobuf message types, RequestedNodeInfo, GetViewTreeRequest, InspectorView and
 * GetViewTreeResponse, each as an immutable message class paired with a mutable Builder, a static
 * PARSER and a shared all-default DEFAULT_INSTANCE. Bytes come in through the static parseFrom
 * overloads, which hand a CodedInputStream to a private constructor that loops over wire tags and
 * stores each known field. Bytes go out through writeTo and getSerializedSize, which skip scalar,
 * string and bytes fields still at zero or empty. Builders collect values and buildPartial copies
 * them into a new message, sealing repeated lists as unmodifiable. The outer static block must run
 * before any descriptor or reflection call, because every getDescriptor and
 * internalGetFieldAccessorTable reads the static descriptors it assigns.
 */
package com.android.tools.idea.layoutinspector.proto;

import com.android.tools.idea.protobuf.AbstractMessageLite;
import com.android.tools.idea.protobuf.AbstractParser;
import com.android.tools.idea.protobuf.ByteString;
import com.android.tools.idea.protobuf.CodedInputStream;
import com.android.tools.idea.protobuf.CodedOutputStream;
import com.android.tools.idea.protobuf.Descriptors;
import com.android.tools.idea.protobuf.EmptyProto;
import com.android.tools.idea.protobuf.ExtensionRegistry;
import com.android.tools.idea.protobuf.ExtensionRegistryLite;
import com.android.tools.idea.protobuf.GeneratedMessageV3;
import com.android.tools.idea.protobuf.Internal;
import com.android.tools.idea.protobuf.InvalidProtocolBufferException;
import com.android.tools.idea.protobuf.Message;
import com.android.tools.idea.protobuf.MessageOrBuilder;
import com.android.tools.idea.protobuf.Parser;
import com.android.tools.idea.protobuf.RepeatedFieldBuilderV3;
import com.android.tools.idea.protobuf.SingleFieldBuilderV3;
import com.android.tools.idea.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class with a private constructor and only static members: it owns the file-level
 * descriptor plus one descriptor and one reflection accessor table per message, and every nested
 * message class and builder reads those statics for descriptor and reflection lookups.
 */
public final class SkiaParser {

  /**
   * Descriptor of message type 0 in the file; assigned exactly once in the static block at the
   * bottom of this class and returned by both RequestedNodeInfo.getDescriptor and its Builder's
   * getDescriptor, so it must not be read before that block has run.
   */
  private static final Descriptors.Descriptor RequestedNodeInfo_descriptor;

  /**
   * Reflection table that maps RequestedNodeInfo field names to getter and setter methods; created
   * in the static block with just the names, then bound to the message and Builder classes lazily
   * by ensureFieldAccessorsInitialized on first reflective use.
   */
  private static final GeneratedMessageV3.FieldAccessorTable RequestedNodeInfo_fieldAccessorTable;

  /**
   * Descriptor for GetViewTreeRequest, taken from position 1 of the file's message list in the
   * static block.
   */
  private static final Descriptors.Descriptor GetViewTreeRequest_descriptor;

  /**
   * Accessor table for GetViewTreeRequest; built from the five names listed in the static block
   * and bound on first use.
   */
  private static final GeneratedMessageV3.FieldAccessorTable GetViewTreeRequest_fieldAccessorTable;

  /**
   * Descriptor for InspectorView, position 2 in the file's message list; it is also the descriptor
   * that every nested child view reports.
   */
  private static final Descriptors.Descriptor InspectorView_descriptor;

  /**
   * Accessor table for InspectorView, built from eleven field names in the static block.
   */
  private static final GeneratedMessageV3.FieldAccessorTable InspectorView_fieldAccessorTable;

  /**
   * Descriptor for GetViewTreeResponse, position 3 in the file's message list.
   */
  private static final Descriptors.Descriptor GetViewTreeResponse_descriptor;

  /**
   * Accessor table for GetViewTreeResponse, built from three field names in the static block.
   */
  private static final GeneratedMessageV3.FieldAccessorTable GetViewTreeResponse_fieldAccessorTable;

  /**
   * Blocks instantiation; all access goes through the static members and nested classes.
   */
  private SkiaParser() {}

  /**
   * Does nothing: no extension fields are declared in this file, so there is nothing to add to the
   * registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {}

  /**
   * Full-registry overload; it narrows to the lite overload, so it also adds nothing.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Read-only view shared by RequestedNodeInfo and its Builder, so a caller can read the five
   * scalar fields from either one without first calling build.
   */
  public interface RequestedNodeInfoOrBuilder extends
      MessageOrBuilder{
    long getId();

    int getX();

    int getY();

    int getWidth();

    int getHeight();
  }
  /**
   * Protobuf type {@code layoutinspector.proto.RequestedNodeInfo}
   */
  public  static final class RequestedNodeInfo extends
      GeneratedMessageV3 implements RequestedNodeInfoOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use RequestedNodeInfo.newBuilder() to construct.
    private RequestedNodeInfo(GeneratedMessageV3.Builder<?> builder) {
      // Used by Builder.buildPartial, which copies each field into the new instance right after
      // this call; the superclass constructor takes over the builder's unknown fields.
      super(builder);
    }
    /**
     * Leaves all five scalar fields at Java's zero, which is also their proto3 default;
     * DEFAULT_INSTANCE and the parsing constructor both start from this state.
     */
    private RequestedNodeInfo() {
    }

    /**
     * Reflection hook that yields a blank instance; the unused parameter only makes the signature
     * distinct from other constructors.
     */
    @Override
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new RequestedNodeInfo();
    }

    /**
     * Returns the set filled by the parsing constructor's finally block, or the one carried over
     * from a Builder, holding tags this class does not model.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Decodes one message from the stream: it loops reading tags until tag 0 (end of input or end
     * of the enclosing length) or until parseUnknownField reports an end-group tag; a field seen
     * twice keeps the last value because each case simply overwrites.
     */
    private RequestedNodeInfo(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected up front, before any bytes are consumed, rather than failing
      // later inside parseUnknownField.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag packs the field number and wire type as (number << 3) | type, so 8 is field 1 as
          // a varint, 16 is field 2, 24 field 3, 32 field 4 and 40 field 5.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Any tag not listed below, including a known field number arriving with an unexpected
            // wire type, is stored in unknownFields so it survives a later re-serialize unchanged.
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              id_ = input.readInt64();
              break;
            }
            // x and y are sint32, decoded with zigzag: wire value 5 becomes -3 and 6 becomes 3,
            // which keeps small negative coordinates to a single byte.
            case 16: {
              x_ = input.readSInt32();
              break;
            }
            case 24: {
              y_ = input.readSInt32();
              break;
            }
            // width and height are plain int32; a negative value would travel as a ten-byte
            // sign-extended varint, unlike the zigzag-coded x and y.
            case 32: {
              width_ = input.readInt32();
              break;
            }
            case 40: {
              height_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches this partly filled message to the exception, so Builder.mergeFrom can still
        // keep every field read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Any other I/O error is wrapped into the protobuf exception type, carrying the same
        // partial message.
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike, so even an unfinished message ends up with an
        // immutable unknown-field set and sealed extensions.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Static access to this message's descriptor; reads the outer class's static field, which
     * forces the outer static block to run first.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
      return SkiaParser.RequestedNodeInfo_descriptor;
    }

    /**
     * On first call ensureFieldAccessorsInitialized binds the name table built in the static block
     * to this class and its Builder; later calls return the already bound table.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return SkiaParser.RequestedNodeInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SkiaParser.RequestedNodeInfo.class, SkiaParser.RequestedNodeInfo.Builder.class);
    }

    /**
     * Field numbers here match the wire tags decoded in the parsing constructor (tag = number << 3
     * for varints) and are mixed into hashCode.
     */
    public static final int ID_FIELD_NUMBER = 1;
    private long id_;

    /**
     * <code>int64 id = 1;</code>
     */
    @Override
    public long getId() {
      return id_;
    }

    public static final int X_FIELD_NUMBER = 2;
    private int x_;

    /**
     * <code>sint32 x = 2;</code>
     */
    @Override
    public int getX() {
      return x_;
    }

    public static final int Y_FIELD_NUMBER = 3;
    private int y_;

    /**
     * <code>sint32 y = 3;</code>
     */
    @Override
    public int getY() {
      return y_;
    }

    public static final int WIDTH_FIELD_NUMBER = 4;
    private int width_;

    /**
     * <code>int32 width = 4;</code>
     */
    @Override
    public int getWidth() {
      return width_;
    }

    public static final int HEIGHT_FIELD_NUMBER = 5;
    private int height_;

    /**
     * <code>int32 height = 5;</code>
     */
    @Override
    public int getHeight() {
      return height_;
    }

    /**
     * Tri-state cache: -1 means not yet checked, 1 initialized, 0 not; this message has no
     * required fields, so the first call stores 1 and returns true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending field-number order and omits every field equal to zero, so a
     * message with all fields at 0 and no unknown fields serializes to zero bytes and reads back
     * as the default instance.
     */
    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
      if (id_ != 0L) {
        output.writeInt64(1, id_);
      }
      if (x_ != 0) {
        output.writeSInt32(2, x_);
      }
      if (y_ != 0) {
        output.writeSInt32(3, y_);
      }
      if (width_ != 0) {
        output.writeInt32(4, width_);
      }
      if (height_ != 0) {
        output.writeInt32(5, height_);
      }
      // Unknown fields go last, after all known fields, so data this class does not model is
      // preserved on a round trip.
      unknownFields.writeTo(output);
    }

    /**
     * Mirrors writeTo field by field; the two must stay in step because parent messages frame this
     * one with this length. Example: id 5 and x -3 cost two bytes each (one tag byte, one varint
     * byte, -3 zigzagging to 5), so the size is 4.
     */
    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first computation; since the message never changes
      // afterwards, the cached value stays valid for all later calls.
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (id_ != 0L) {
        size += CodedOutputStream
            .computeInt64Size(1, id_);
      }
      if (x_ != 0) {
        size += CodedOutputStream
            .computeSInt32Size(2, x_);
      }
      if (y_ != 0) {
        size += CodedOutputStream
            .computeSInt32Size(3, y_);
      }
      if (width_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(4, width_);
      }
      if (height_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(5, height_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares the five fields and then the unknown fields; an object of another class falls back
     * to the superclass comparison instead of returning false directly.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SkiaParser.RequestedNodeInfo)) {
        return super.equals(obj);
      }
      SkiaParser.RequestedNodeInfo other = (SkiaParser.RequestedNodeInfo) obj;

      if (!(getId()
          == other.getId())) {
        return false;
      }
      if (!(getX()
          == other.getX())) {
        return false;
      }
      if (!(getY()
          == other.getY())) {
        return false;
      }
      if (!(getWidth()
          == other.getWidth())) {
        return false;
      }
      if (!(getHeight()
          == other.getHeight())) {
        return false;
      }
      if (!unknownFields.equals(other.unknownFields)) {
        return false;
      }
      return true;
    }

    /**
     * Folds the descriptor, each field number and each value into a running hash with the
     * multipliers 19, 37, 53 and 29, then adds unknown fields; the result is cached in
     * memoizedHashCode.
     */
    @Override
    public int hashCode() {
      // Zero doubles as "not computed", so a message whose hash truly comes out as 0 is recomputed
      // on every call, with the same result.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ID_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit id into an int before mixing it in.
      hash = (53 * hash) + Internal.hashLong(
          getId());
      hash = (37 * hash) + X_FIELD_NUMBER;
      hash = (53 * hash) + getX();
      hash = (37 * hash) + Y_FIELD_NUMBER;
      hash = (53 * hash) + getY();
      hash = (37 * hash) + WIDTH_FIELD_NUMBER;
      hash = (53 * hash) + getWidth();
      hash = (37 * hash) + HEIGHT_FIELD_NUMBER;
      hash = (53 * hash) + getHeight();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All parseFrom overloads delegate to PARSER, which constructs through the private parsing
     * constructor and throws InvalidProtocolBufferException on malformed input instead of
     * returning a partial message.
     */
    public static SkiaParser.RequestedNodeInfo parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * InputStream and CodedInputStream overloads go through parseWithIOException so plain stream
     * failures surface as IOException rather than as the protobuf exception type.
     */
    public static SkiaParser.RequestedNodeInfo parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes as one message, so several
     * messages can be read one after another from a single stream.
     */
    public static SkiaParser.RequestedNodeInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SkiaParser.RequestedNodeInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.RequestedNodeInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Returns a new empty Builder; the message it was called on is not copied.
     */
    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }
    /**
     * Starts from DEFAULT_INSTANCE, whose toBuilder takes the fast path and returns an empty
     * Builder without merging.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies the non-zero fields and unknown fields of prototype into a fresh Builder; zero fields
     * of prototype stay at zero in the result.
     */
    public static Builder newBuilder(SkiaParser.RequestedNodeInfo prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Skipping the merge for DEFAULT_INSTANCE avoids copying fields that are all zero anyway; any
     * other instance is merged into the new Builder.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A Builder created with a parent notifies that parent when it changes, so a builder nested
     * inside another keeps the outer one's cached state current.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code layoutinspector.proto.RequestedNodeInfo}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:layoutinspector.proto.RequestedNodeInfo)
        SkiaParser.RequestedNodeInfoOrBuilder {
      /**
       * Static descriptor access on the Builder, the same object the message class returns.
       */
      public static final Descriptors.Descriptor
      getDescriptor() {
        return SkiaParser.RequestedNodeInfo_descriptor;
      }

      /**
       * Same bound table as the message's, requested with the same two classes, so either side may
       * trigger the one-time binding.
       */
      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return SkiaParser.RequestedNodeInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SkiaParser.RequestedNodeInfo.class, SkiaParser.RequestedNodeInfo.Builder.class);
      }

      // Construct using com.android.tools.idea.layoutinspector.proto.SkiaParser.RequestedNodeInfo.newBuilder()
      private Builder() {
        // Called from both constructors so the optional eager creation of field builders happens
        // no matter how the Builder was made.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * RequestedNodeInfo has no message-typed fields, so there is nothing to create eagerly even
       * when alwaysUseFieldBuilders is set.
       */
      private void maybeForceBuilderInitialization() {
        if (SkiaParser.RequestedNodeInfo.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets all five fields to zero after super.clear has reset the shared builder state,
       * including unknown fields, and returns this Builder for chaining.
       */
      @Override
      public Builder clear() {
        super.clear();
        id_ = 0L;

        x_ = 0;

        y_ = 0;

        width_ = 0;

        height_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
      getDescriptorForType() {
        return SkiaParser.RequestedNodeInfo_descriptor;
      }

      @Override
      public RequestedNodeInfo getDefaultInstanceForType() {
        return SkiaParser.RequestedNodeInfo.getDefaultInstance();
      }

      /**
       * buildPartial followed by the initialization check; for this message isInitialized returns
       * true on every call, so no exception is thrown here.
       */
      @Override
      public SkiaParser.RequestedNodeInfo build() {
        SkiaParser.RequestedNodeInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the five primitive fields into a new message; because only primitives are copied,
       * the Builder stays usable and later edits do not affect the built message.
       */
      @Override
      public SkiaParser.RequestedNodeInfo buildPartial() {
        RequestedNodeInfo result = new SkiaParser.RequestedNodeInfo(this);
        result.id_ = id_;
        result.x_ = x_;
        result.y_ = y_;
        result.width_ = width_;
        result.height_ = height_;
        // onBuilt tells the superclass a message was produced, so the next change on this Builder
        // triggers a fresh change notification to any parent.
        onBuilt();
        return result;
      }

      /**
       * Covariant overrides from here on keep the Builder return type for chained calls; their
       * behaviour is the superclass's reflective implementation.
       */
      @Override
      public Builder clone() {
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      /**
       * A RequestedNodeInfo takes the typed merge below; any other Message is merged through the
       * superclass's reflective path, which matches fields by descriptor.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof SkiaParser.RequestedNodeInfo) {
          return mergeFrom((SkiaParser.RequestedNodeInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Proto3 merge: each non-zero field of other overwrites this Builder's value, and zero
       * fields leave it untouched. Example: merging x=7, y=0 into a builder holding x=2, y=4 gives
       * x=7, y=4.
       */
      public Builder mergeFrom(SkiaParser.RequestedNodeInfo other) {
        // Merging the default instance changes nothing, so it returns at once without firing
        // onChanged.
        if (other == SkiaParser.RequestedNodeInfo.getDefaultInstance()) {
          return this;
        }
        if (other.getId() != 0L) {
          setId(other.getId());
        }
        if (other.getX() != 0) {
          setX(other.getX());
        }
        if (other.getY() != 0) {
          setY(other.getY());
        }
        if (other.getWidth() != 0) {
          setWidth(other.getWidth());
        }
        if (other.getHeight() != 0) {
          setHeight(other.getHeight());
        }
        // Unknown fields of other are merged in, not replaced, then a single onChanged notifies
        // any parent.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses into a temporary message and merges it in; on a parse error the finally block still
       * merges whatever was read before the exception is rethrown, so the Builder may hold a
       * partial result afterwards.
       */
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SkiaParser.RequestedNodeInfo parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SkiaParser.RequestedNodeInfo) e.getUnfinishedMessage();
          // unwrapIOException rethrows the underlying IOException when the protobuf exception only
          // wraps one, otherwise the protobuf exception itself.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Builder-side copies of the message fields; buildPartial reads these five values.
       */
      private long id_ ;
      /**
       * <code>int64 id = 1;</code>
       */
      @Override
      public long getId() {
        return id_;
      }
      /**
       * <code>int64 id = 1;</code>
       */
      public Builder setId(long value) {

        id_ = value;
        // onChanged marks this Builder dirty and notifies a parent builder, if one exists, so the
        // parent rebuilds this child on its next build.
        onChanged();
        return this;
      }
      /**
       * <code>int64 id = 1;</code>
       */
      public Builder clearId() {

        // Clearing restores 0, the proto3 default, so the field is omitted again on the next
        // serialization.
        id_ = 0L;
        onChanged();
        return this;
      }

      private int x_ ;
      /**
       * <code>sint32 x = 2;</code>
       */
      @Override
      public int getX() {
        return x_;
      }
      /**
       * <code>sint32 x = 2;</code>
       */
      public Builder setX(int value) {

        // Any int is accepted, including negatives; x is zigzag-encoded on the wire, so -1 takes
        // one byte.
        x_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>sint32 x = 2;</code>
       */
      public Builder clearX() {

        x_ = 0;
        onChanged();
        return this;
      }

      private int y_ ;
      /**
       * <code>sint32 y = 3;</code>
       */
      @Override
      public int getY() {
        return y_;
      }
      /**
       * <code>sint32 y = 3;</code>
       */
      public Builder setY(int value) {

        y_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>sint32 y = 3;</code>
       */
      public Builder clearY() {

        y_ = 0;
        onChanged();
        return this;
      }

      private int width_ ;
      /**
       * <code>int32 width = 4;</code>
       */
      @Override
      public int getWidth() {
        return width_;
      }
      /**
       * <code>int32 width = 4;</code>
       */
      public Builder setWidth(int value) {

        // Any int is accepted; a negative width would serialize as a ten-byte varint because the
        // field is plain int32.
        width_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 width = 4;</code>
       */
      public Builder clearWidth() {

        width_ = 0;
        onChanged();
        return this;
      }

      private int height_ ;
      /**
       * <code>int32 height = 5;</code>
       */
      @Override
      public int getHeight() {
        return height_;
      }
      /**
       * <code>int32 height = 5;</code>
       */
      public Builder setHeight(int value) {

        height_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 height = 5;</code>
       */
      public Builder clearHeight() {

        height_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.mergeUnknownFields(unknownFields);
      }

    }

    // @@protoc_insertion_point(class_scope:layoutinspector.proto.RequestedNodeInfo)
    private static final SkiaParser.RequestedNodeInfo DEFAULT_INSTANCE;
    static {
      // Shared all-zero instance; mergeFrom compares against it by reference to skip no-op merges,
      // and toBuilder checks for it to skip copying.
      DEFAULT_INSTANCE = new SkiaParser.RequestedNodeInfo();
    }

    /**
     * Returns the one shared default; callers get the same instance every time.
     */
    public static SkiaParser.RequestedNodeInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stateless parser shared by every parseFrom overload and by GetViewTreeRequest when it reads
     * nested node records; each call creates a new message through the parsing constructor.
     */
    private static final Parser<RequestedNodeInfo>
        PARSER = new AbstractParser<RequestedNodeInfo>() {
      @Override
      public RequestedNodeInfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RequestedNodeInfo(input, extensionRegistry);
      }
    };

    public static Parser<RequestedNodeInfo> parser() {
      return PARSER;
    }

    @Override
    public Parser<RequestedNodeInfo> getParserForType() {
      return PARSER;
    }

    @Override
    public SkiaParser.RequestedNodeInfo getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of GetViewTreeRequest shared by the message and its Builder, covering the skp
   * bytes, version, the requested_nodes list and two more scalar fields.
   */
  public interface GetViewTreeRequestOrBuilder extends
      MessageOrBuilder{
    ByteString getSkp();

    /**
     * <code>int32 version = 2;</code>
     */
    int getVersion();

    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    List<SkiaParser.RequestedNodeInfo>
    getRequestedNodesList();
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    SkiaParser.RequestedNodeInfo getRequestedNodes(int index);
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    int getRequestedNodesCount();
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    List<? extends SkiaParser.RequestedNodeInfoOrBuilder>
    getRequestedNodesOrBuilderList();
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    SkiaParser.RequestedNodeInfoOrBuilder getRequestedNodesOrBuilder(
        int index);

    /**
     * <code>float scale = 4;</code>
     */
    float getScale();

    /**
     * <code>int32 total_size = 6;</code>
     */
    int getTotalSize();
  }
  /**
   * Protobuf type {@code layoutinspector.proto.GetViewTreeRequest}
   */
  public  static final class GetViewTreeRequest extends
      GeneratedMessageV3 implements GetViewTreeRequestOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use GetViewTreeRequest.newBuilder() to construct.
    private GetViewTreeRequest(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Non-primitive fields start as ByteString.EMPTY and an immutable empty list, so their getters
     * return empty values rather than null on a default message.
     */
    private GetViewTreeRequest() {
      skp_ = ByteString.EMPTY;
      requestedNodes_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      // Reflection hook returning a fresh blank request with those empty defaults.
      return new GetViewTreeRequest();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Decodes one GetViewTreeRequest; scalars and bytes overwrite on repeat occurrences, while
     * each occurrence of field 3 appends one more node to the list.
     */
    private GetViewTreeRequest(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Local flag: bit 0x1 records that requestedNodes_ was swapped from the shared empty list to
      // a private ArrayList, so the finally block knows whether to seal it.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 with wire type 2, length-delimited; the bytes are read into an
            // immutable ByteString.
            case 10: {

              skp_ = input.readBytes();
              break;
            }
            case 16: {

              version_ = input.readInt32();
              break;
            }
            // Tag 26 is field 3, length-delimited; each occurrence holds one nested
            // RequestedNodeInfo, appended in wire order. The ArrayList is created only on the
            // first node, so a request without nodes keeps the shared empty list.
            case 26: {
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                requestedNodes_ = new ArrayList<RequestedNodeInfo>();
                mutable_bitField0_ |= 0x00000001;
              }
              requestedNodes_.add(
                  input.readMessage(SkiaParser.RequestedNodeInfo.parser(), extensionRegistry));
              break;
            }
            // Tag 37 is field 4 with wire type 5, a fixed four-byte float (4 << 3 | 5 = 37).
            case 37: {

              scale_ = input.readFloat();
              break;
            }
            // Tag 48 is field 6 as a varint; no field 5 is declared here, so a field 5 value on
            // the wire lands in unknownFields.
            case 48: {

              totalSize_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Seals the list even after a failure, so a partial message attached to the exception
        // cannot be changed through its getter.
        if (((mutable_bitField0_ & 0x00000001) != 0)) {
          requestedNodes_ = Collections.unmodifiableList(requestedNodes_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
      return SkiaParser.GetViewTreeRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return SkiaParser.GetViewTreeRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SkiaParser.GetViewTreeRequest.class, SkiaParser.GetViewTreeRequest.Builder.class);
    }

    /**
     * Field number 1 for the skp bytes, matching tag 10 in the parsing constructor.
     */
    public static final int SKP_FIELD_NUMBER = 1;
    private ByteString skp_;

    /**
     * <code>bytes skp = 1;</code>
     */
    @Override
    public ByteString getSkp() {
      return skp_;
    }

    public static final int VERSION_FIELD_NUMBER = 2;
    private int version_;

    /**
     * <code>int32 version = 2;</code>
     */
    @Override
    public int getVersion() {
      return version_;
    }

    public static final int REQUESTED_NODES_FIELD_NUMBER = 3;
    private List<SkiaParser.RequestedNodeInfo> requestedNodes_;

    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    @Override
    public List<SkiaParser.RequestedNodeInfo> getRequestedNodesList() {
      // Returns the stored list itself, not a copy; the parse path has already wrapped it as
      // unmodifiable when it was filled.
      return requestedNodes_;
    }
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    @Override
    public List<? extends SkiaParser.RequestedNodeInfoOrBuilder>
    getRequestedNodesOrBuilderList() {
      return requestedNodes_;
    }
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    @Override
    public int getRequestedNodesCount() {
      // Count of node records, 0 when field 3 never appeared.
      return requestedNodes_.size();
    }
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    @Override
    public SkiaParser.RequestedNodeInfo getRequestedNodes(int index) {
      // Index access with List.get semantics: an index outside 0..count-1 throws
      // IndexOutOfBoundsException.
      return requestedNodes_.get(index);
    }
    /**
     * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
     */
    @Override
    public SkiaParser.RequestedNodeInfoOrBuilder getRequestedNodesOrBuilder(
        int index) {
      return requestedNodes_.get(index);
    }

    public static final int SCALE_FIELD_NUMBER = 4;
    /**
     * Zero means unset in proto3 and is not written, so a scale of 0.0f is indistinguishable from
     * a missing one.
     */
    private float scale_;

    /**
     * <code>float scale = 4;</code>
     */
    @Override
    public float getScale() {
      return scale_;
    }

    public static final int TOTAL_SIZE_FIELD_NUMBER = 6;
    private int totalSize_;

    /**
     * <code>int32 total_size = 6;</code>
     */
    @Override
    public int getTotalSize() {
      return totalSize_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in field-number order; each requested node becomes its own field 3 record with
     * its own length prefix.
     */
    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
      // Empty bytes are omitted, so an empty skp and a missing one serialize the same way.
      if (!skp_.isEmpty()) {
        output.writeBytes(1, skp_);
      }
      if (version_ != 0) {
        output.writeInt32(2, version_);
      }
      for (int i = 0; i < requestedNodes_.size(); i++) {
        output.writeMessage(3, requestedNodes_.get(i));
      }
      // Checks raw bits rather than comparing with 0, so -0.0f, whose bit pattern is non-zero, is
      // written while +0.0f is omitted.
      if (Float.floatToRawIntBits(scale_) != 0) {
        output.writeFloat(4, scale_);
      }
      if (totalSize_ != 0) {
        output.writeInt32(6, totalSize_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (!skp_.isEmpty()) {
        size += CodedOutputStream
            .computeBytesSize(1, skp_);
      }
      if (version_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(2, version_);
      }
      // Each element costs its tag, a length varint and the element's own getSerializedSize, which
      // the nested message caches.
      for (int i = 0; i < requestedNodes_.size(); i++) {
        size += CodedOutputStream
            .computeMessageSize(3, requestedNodes_.get(i));
      }
      if (Float.floatToRawIntBits(scale_) != 0) {
        size += CodedOutputStream
            .computeFloatSize(4, scale_);
      }
      if (totalSize_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(6, totalSize_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Bytes and lists compare by content, the list element by element and in order; scalars
     * compare by value and the float by bit pattern.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SkiaParser.GetViewTreeRequest)) {
        return super.equals(obj);
      }
      SkiaParser.GetViewTreeRequest other = (SkiaParser.GetViewTreeRequest) obj;

      if (!getSkp()
          .equals(other.getSkp())) {
        return false;
      }
      if (!(getVersion()
          == other.getVersion())) {
        return false;
      }
      if (!getRequestedNodesList()
          .equals(other.getRequestedNodesList())) {
        return false;
      }
      // floatToIntBits makes NaN equal NaN and tells 0.0f apart from -0.0f, unlike the == operator
      // on floats.
      if (!(Float.floatToIntBits(getScale())
          == Float.floatToIntBits(
          other.getScale()))) {
        return false;
      }
      if (!(getTotalSize()
          == other.getTotalSize())) {
        return false;
      }
      if (!unknownFields.equals(other.unknownFields)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + SKP_FIELD_NUMBER;
      hash = (53 * hash) + getSkp().hashCode();
      hash = (37 * hash) + VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getVersion();
      // The list enters the hash only when non-empty, so an empty list and a never-set one hash
      // the same, consistent with equals.
      if (getRequestedNodesCount() > 0) {
        hash = (37 * hash) + REQUESTED_NODES_FIELD_NUMBER;
        hash = (53 * hash) + getRequestedNodesList().hashCode();
      }
      hash = (37 * hash) + SCALE_FIELD_NUMBER;
      hash = (53 * hash) + Float.floatToIntBits(
          getScale());
      hash = (37 * hash) + TOTAL_SIZE_FIELD_NUMBER;
      hash = (53 * hash) + getTotalSize();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SkiaParser.GetViewTreeRequest parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeRequest parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeRequest parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeRequest parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }
    /**
     * New empty Builder through the default instance's fast path.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SkiaParser.GetViewTreeRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gives a fresh Builder; any other instance is copied in through
      // mergeFrom, which adopts its immutable node list instead of copying it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code layoutinspector.proto.GetViewTreeRequest}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:layoutinspector.proto.GetViewTreeRequest)
        SkiaParser.GetViewTreeRequestOrBuilder {
      public static final Descriptors.Descriptor
      getDescriptor() {
        return SkiaParser.GetViewTreeRequest_descriptor;
      }

      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return SkiaParser.GetViewTreeRequest_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SkiaParser.GetViewTreeRequest.class, SkiaParser.GetViewTreeRequest.Builder.class);
      }

      // Construct using com.android.tools.idea.layoutinspector.proto.SkiaParser.GetViewTreeRequest.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * With alwaysUseFieldBuilders set, the repeated-field builder for nodes is created eagerly
       * instead of on first need.
       */
      private void maybeForceBuilderInitialization() {
        if (SkiaParser.GetViewTreeRequest.alwaysUseFieldBuilders) {
          getRequestedNodesFieldBuilder();
        }
      }
      /**
       * Resets each field; the node list either drops back to the shared empty list with the
       * ownership bit cleared, or, once a field builder exists, is cleared through that builder.
       */
      @Override
      public Builder clear() {
        super.clear();
        skp_ = ByteString.EMPTY;

        version_ = 0;

        if (requestedNodesBuilder_ == null) {
          requestedNodes_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          requestedNodesBuilder_.clear();
        }
        scale_ = 0F;

        totalSize_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
      getDescriptorForType() {
        return SkiaParser.GetViewTreeRequest_descriptor;
      }

      @Override
      public GetViewTreeRequest getDefaultInstanceForType() {
        return SkiaParser.GetViewTreeRequest.getDefaultInstance();
      }

      @Override
      public SkiaParser.GetViewTreeRequest build() {
        SkiaParser.GetViewTreeRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies scalars and bytes; if the Builder owns a mutable node list it is wrapped
       * unmodifiable and the ownership bit cleared, so message and Builder share one list and the
       * Builder's next write copies it first.
       */
      @Override
      public SkiaParser.GetViewTreeRequest buildPartial() {
        GetViewTreeRequest result = new SkiaParser.GetViewTreeRequest(this);
        int from_bitField0_ = bitField0_;
        result.skp_ = skp_;
        result.version_ = version_;
        if (requestedNodesBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            requestedNodes_ = Collections.unmodifiableList(requestedNodes_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.requestedNodes_ = requestedNodes_;
        } else {
          // Once the field builder exists, requestedNodes_ is null and the list comes from the
          // field builder instead.
          result.requestedNodes_ = requestedNodesBuilder_.build();
        }
        result.scale_ = scale_;
        result.totalSize_ = totalSize_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof SkiaParser.GetViewTreeRequest) {
          return mergeFrom((SkiaParser.GetViewTreeRequest)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Bytes and scalars replace this Builder's values only when other's are set, while requested
       * nodes are appended, never replaced.
       */
      public Builder mergeFrom(SkiaParser.GetViewTreeRequest other) {
        if (other == SkiaParser.GetViewTreeRequest.getDefaultInstance()) {
          return this;
        }
        // Compares by reference with ByteString.EMPTY, so only that shared empty instance counts
        // as unset in this check.
        if (other.getSkp() != ByteString.EMPTY) {
          setSkp(other.getSkp());
        }
        if (other.getVersion() != 0) {
          setVersion(other.getVersion());
        }
        // Without a field builder: an empty local list simply adopts other's immutable list,
        // marked not owned; otherwise the list is made mutable and other's nodes appended.
        // Example: [a] merged with [b, c] gives [a, b, c].
        if (requestedNodesBuilder_ == null) {
          if (!other.requestedNodes_.isEmpty()) {
            if (requestedNodes_.isEmpty()) {
              requestedNodes_ = other.requestedNodes_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureRequestedNodesIsMutable();
              requestedNodes_.addAll(other.requestedNodes_);
            }
            onChanged();
          }
        } else {
          // With a field builder that holds nothing, it is disposed and other's list adopted the
          // same way, and a new field builder is made only when alwaysUseFieldBuilders requires
          // it; a non-empty field builder appends other's nodes.
          if (!other.requestedNodes_.isEmpty()) {
            if (requestedNodesBuilder_.isEmpty()) {
              requestedNodesBuilder_.dispose();
              requestedNodesBuilder_ = null;
              requestedNodes_ = other.requestedNodes_;
              bitField0_ = (bitField0_ & ~0x00000001);
              requestedNodesBuilder_ =
                  SkiaParser.GetViewTreeRequest.alwaysUseFieldBuilders
                      ? getRequestedNodesFieldBuilder() : null;
            } else {
              requestedNodesBuilder_.addAllMessages(other.requestedNodes_);
            }
          }
        }
        if (other.getScale() != 0F) {
          setScale(other.getScale());
        }
        if (other.getTotalSize() != 0) {
          setTotalSize(other.getTotalSize());
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SkiaParser.GetViewTreeRequest parsedMessage = null;
        try {
          // Parses from the stream through the message's parsing constructor; the result is
          // merged, so repeated nodes accumulate across calls.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SkiaParser.GetViewTreeRequest) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder-side ownership flags: bit 0x1 set means requestedNodes_ is a private ArrayList
       * this Builder may change in place; clear means it may be shared and must be copied first.
       */
      private int bitField0_;

      private ByteString skp_ = ByteString.EMPTY;
      /**
       * <code>bytes skp = 1;</code>
       */
      @Override
      public ByteString getSkp() {
        return skp_;
      }
      /**
       * <code>bytes skp = 1;</code>
       */
      public Builder setSkp(ByteString value) {
        // Null is rejected; use clearSkp to return to empty bytes.
        if (value == null) {
          throw new NullPointerException();
        }

        skp_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes skp = 1;</code>
       */
      public Builder clearSkp() {

        // Restores the default instance's value, which the no-arg constructor set to
        // ByteString.EMPTY.
        skp_ = getDefaultInstance().getSkp();
        onChanged();
        return this;
      }

      private int version_ ;
      /**
       * <code>int32 version = 2;</code>
       */
      @Override
      public int getVersion() {
        return version_;
      }
      /**
       * <code>int32 version = 2;</code>
       */
      public Builder setVersion(int value) {

        version_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 version = 2;</code>
       */
      public Builder clearVersion() {

        version_ = 0;
        onChanged();
        return this;
      }

      private List<SkiaParser.RequestedNodeInfo> requestedNodes_ =
          Collections.emptyList();
      /**
       * Copy-on-write: a shared or immutable list is copied into a new ArrayList before the first
       * in-place change, and the bit then prevents further copies until the list is handed out
       * again.
       */
      private void ensureRequestedNodesIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          requestedNodes_ = new ArrayList<RequestedNodeInfo>(requestedNodes_);
          bitField0_ |= 0x00000001;
        }
      }

      /**
       * Created only when nested builders are requested; from then on it holds the node elements
       * and requestedNodes_ is null.
       */
      private RepeatedFieldBuilderV3<
          SkiaParser.RequestedNodeInfo, SkiaParser.RequestedNodeInfo.Builder, SkiaParser.RequestedNodeInfoOrBuilder> requestedNodesBuilder_;

      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      @Override
      public List<SkiaParser.RequestedNodeInfo> getRequestedNodesList() {
        // Every accessor branches on whether the field builder exists, because once it does the
        // elements live only inside it.
        if (requestedNodesBuilder_ == null) {
          return Collections.unmodifiableList(requestedNodes_);
        } else {
          return requestedNodesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      @Override
      public int getRequestedNodesCount() {
        if (requestedNodesBuilder_ == null) {
          return requestedNodes_.size();
        } else {
          return requestedNodesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      @Override
      public SkiaParser.RequestedNodeInfo getRequestedNodes(int index) {
        if (requestedNodesBuilder_ == null) {
          return requestedNodes_.get(index);
        } else {
          return requestedNodesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder setRequestedNodes(
          int index, SkiaParser.RequestedNodeInfo value) {
        if (requestedNodesBuilder_ == null) {
          // Null elements are rejected here; in the field-builder branch the check is left to
          // RepeatedFieldBuilderV3.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRequestedNodesIsMutable();
          requestedNodes_.set(index, value);
          onChanged();
        } else {
          requestedNodesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder setRequestedNodes(
          int index, SkiaParser.RequestedNodeInfo.Builder builderForValue) {
        // builderForValue is built right away, so later edits to that builder do not reach this
        // list.
        if (requestedNodesBuilder_ == null) {
          ensureRequestedNodesIsMutable();
          requestedNodes_.set(index, builderForValue.build());
          onChanged();
        } else {
          requestedNodesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder addRequestedNodes(SkiaParser.RequestedNodeInfo value) {
        // Appends at the end, copying the list first if it is still shared.
        if (requestedNodesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRequestedNodesIsMutable();
          requestedNodes_.add(value);
          onChanged();
        } else {
          requestedNodesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder addRequestedNodes(
          int index, SkiaParser.RequestedNodeInfo value) {
        // Inserts at index with List.add semantics, shifting later elements; index may equal the
        // current count.
        if (requestedNodesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRequestedNodesIsMutable();
          requestedNodes_.add(index, value);
          onChanged();
        } else {
          requestedNodesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder addRequestedNodes(
          SkiaParser.RequestedNodeInfo.Builder builderForValue) {
        if (requestedNodesBuilder_ == null) {
          ensureRequestedNodesIsMutable();
          requestedNodes_.add(builderForValue.build());
          onChanged();
        } else {
          requestedNodesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder addRequestedNodes(
          int index, SkiaParser.RequestedNodeInfo.Builder builderForValue) {
        if (requestedNodesBuilder_ == null) {
          ensureRequestedNodesIsMutable();
          requestedNodes_.add(index, builderForValue.build());
          onChanged();
        } else {
          requestedNodesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder addAllRequestedNodes(
          Iterable<? extends SkiaParser.RequestedNodeInfo> values) {
        // Makes the list owned, then adds every element of values in iteration order through
        // AbstractMessageLite.Builder.addAll.
        if (requestedNodesBuilder_ == null) {
          ensureRequestedNodesIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, requestedNodes_);
          onChanged();
        } else {
          requestedNodesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder clearRequestedNodes() {
        // Without a field builder the list is replaced by the shared empty list rather than
        // emptied in place, which also gives up ownership.
        if (requestedNodesBuilder_ == null) {
          requestedNodes_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          requestedNodesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public Builder removeRequestedNodes(int index) {
        // Removes by position; an out-of-range index throws, after the list may already have been
        // copied.
        if (requestedNodesBuilder_ == null) {
          ensureRequestedNodesIsMutable();
          requestedNodes_.remove(index);
          onChanged();
        } else {
          requestedNodesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public SkiaParser.RequestedNodeInfo.Builder getRequestedNodesBuilder(
          int index) {
        // Switches to field-builder mode and returns a live builder for one element; edits made
        // through it appear in the next build without a setRequestedNodes call.
        return getRequestedNodesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      @Override
      public SkiaParser.RequestedNodeInfoOrBuilder getRequestedNodesOrBuilder(
          int index) {
        // The closing brace and else share a line; the logic is the same two-way branch used by
        // the other accessors.
        if (requestedNodesBuilder_ == null) {
          return requestedNodes_.get(index);  } else {
          return requestedNodesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      @Override
      public List<? extends SkiaParser.RequestedNodeInfoOrBuilder>
      getRequestedNodesOrBuilderList() {
        if (requestedNodesBuilder_ != null) {
          return requestedNodesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(requestedNodes_);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public SkiaParser.RequestedNodeInfo.Builder addRequestedNodesBuilder() {
        // Appends a default RequestedNodeInfo element and returns its live builder, switching to
        // field-builder mode.
        return getRequestedNodesFieldBuilder().addBuilder(
            SkiaParser.RequestedNodeInfo.getDefaultInstance());
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public SkiaParser.RequestedNodeInfo.Builder addRequestedNodesBuilder(
          int index) {
        return getRequestedNodesFieldBuilder().addBuilder(
            index, SkiaParser.RequestedNodeInfo.getDefaultInstance());
      }
      /**
       * <code>repeated .layoutinspector.proto.RequestedNodeInfo requested_nodes = 3;</code>
       */
      public List<SkiaParser.RequestedNodeInfo.Builder>
      getRequestedNodesBuilderList() {
        // Returns builders for all elements, forcing field-builder mode; each one edits its
        // element in place.
        return getRequestedNodesFieldBuilder().getBuilderList();
      }
      /**
       * Lazily creates the repeated-field builder from the current list, telling it through the
       * bit whether the list is owned and may be changed in place, then nulls requestedNodes_ so
       * only one store of elements remains.
       */
      private RepeatedFieldBuilderV3<
          SkiaParser.RequestedNodeInfo, SkiaParser.RequestedNodeInfo.Builder, SkiaParser.RequestedNodeInfoOrBuilder>
      getRequestedNodesFieldBuilder() {
        if (requestedNodesBuilder_ == null) {
          requestedNodesBuilder_ = new RepeatedFieldBuilderV3<
              SkiaParser.RequestedNodeInfo, SkiaParser.RequestedNodeInfo.Builder, SkiaParser.RequestedNodeInfoOrBuilder>(
              requestedNodes_,
              ((bitField0_ & 0x00000001) != 0),
              getParentForChildren(),
              isClean());
          requestedNodes_ = null;
        }
        return requestedNodesBuilder_;
      }

      private float scale_ ;
      /**
       * <code>float scale = 4;</code>
       */
      @Override
      public float getScale() {
        return scale_;
      }
      /**
       * <code>float scale = 4;</code>
       */
      public Builder setScale(float value) {

        // Any float is accepted, including NaN and -0.0f; how it serializes is governed by the
        // raw-bit check in writeTo.
        scale_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>float scale = 4;</code>
       */
      public Builder clearScale() {

        scale_ = 0F;
        onChanged();
        return this;
      }

      private int totalSize_ ;
      /**
       * <code>int32 total_size = 6;</code>
       */
      @Override
      public int getTotalSize() {
        return totalSize_;
      }
      /**
       * <code>int32 total_size = 6;</code>
       */
      public Builder setTotalSize(int value) {

        // Stored as plain int32, so a negative value serializes as a ten-byte varint.
        totalSize_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 total_size = 6;</code>
       */
      public Builder clearTotalSize() {

        totalSize_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.mergeUnknownFields(unknownFields);
      }

    }

    // @@protoc_insertion_point(class_scope:layoutinspector.proto.GetViewTreeRequest)
    private static final SkiaParser.GetViewTreeRequest DEFAULT_INSTANCE;
    static {
      // Shared default with empty skp bytes and an empty node list.
      DEFAULT_INSTANCE = new SkiaParser.GetViewTreeRequest();
    }

    public static SkiaParser.GetViewTreeRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser used by all GetViewTreeRequest parseFrom overloads and by Builder.mergeFrom on a
     * stream.
     */
    private static final Parser<GetViewTreeRequest>
        PARSER = new AbstractParser<GetViewTreeRequest>() {
      @Override
      public GetViewTreeRequest parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new GetViewTreeRequest(input, extensionRegistry);
      }
    };

    public static Parser<GetViewTreeRequest> parser() {
      return PARSER;
    }

    @Override
    public Parser<GetViewTreeRequest> getParserForType() {
      return PARSER;
    }

    @Override
    public SkiaParser.GetViewTreeRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of InspectorView shared by the message and its Builder. The shape is recursive:
   * children are InspectorView values themselves, so an entire view tree nests inside one message.
   */
  public interface InspectorViewOrBuilder extends
      // @@protoc_insertion_point(interface_extends:layoutinspector.proto.InspectorView)
      MessageOrBuilder {

    /**
     * <code>string id_for_v0_only = 1 [deprecated = true];</code>
     */
    @Deprecated String getIdForV0Only();
    /**
     * <code>string id_for_v0_only = 1 [deprecated = true];</code>
     */
    @Deprecated ByteString
        getIdForV0OnlyBytes();

    /**
     * <code>int64 timestamp_for_v0_only = 2 [deprecated = true];</code>
     */
    @Deprecated long getTimestampForV0Only();

    /**
     * <code>string type_for_v0_only = 3 [deprecated = true];</code>
     */
    @Deprecated String getTypeForV0Only();
    /**
     * <code>string type_for_v0_only = 3 [deprecated = true];</code>
     */
    @Deprecated ByteString
        getTypeForV0OnlyBytes();

    /**
     * <code>int32 x_for_v0_only = 4 [deprecated = true];</code>
     */
    @Deprecated int getXForV0Only();

    /**
     * <code>int32 y_for_v0_only = 5 [deprecated = true];</code>
     */
    @Deprecated int getYForV0Only();

    /**
     * <code>int32 width = 6;</code>
     */
    int getWidth();

    /**
     * <code>int32 height = 7;</code>
     */
    int getHeight();

    /**
     * <code>bytes image = 8;</code>
     */
    ByteString getImage();

    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    List<InspectorView>
        getChildrenList();
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    InspectorView getChildren(int index);
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    int getChildrenCount();
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    List<? extends InspectorViewOrBuilder>
        getChildrenOrBuilderList();
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    InspectorViewOrBuilder getChildrenOrBuilder(
        int index);

    /**
     * <code>int64 id = 10;</code>
     */
    long getId();

    /**
     * <code>int32 image_id = 11;</code>
     */
    int getImageId();
  }
  /**
   * Protobuf type {@code layoutinspector.proto.InspectorView}
   */
  public  static final class InspectorView extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:layoutinspector.proto.InspectorView)
      InspectorViewOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use InspectorView.newBuilder() to construct.
    private InspectorView(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Strings start as empty String objects, bytes as ByteString.EMPTY and children as the shared
     * empty list, so no getter returns null on a default view.
     */
    private InspectorView() {
      idForV0Only_ = "";
      typeForV0Only_ = "";
      image_ = ByteString.EMPTY;
      children_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new InspectorView();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Decodes one view, recursing into children through field 9; scalars overwrite on repeats,
     * while each child occurrence appends.
     */
    private InspectorView(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Local flag: bit 0x1 marks that children_ was replaced by a private ArrayList and must be
      // sealed in the finally block.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1, length-delimited; readStringRequireUtf8 throws on invalid UTF-8
            // instead of storing replacement characters.
            case 10: {
              String s = input.readStringRequireUtf8();

              idForV0Only_ = s;
              break;
            }
            case 16: {

              timestampForV0Only_ = input.readInt64();
              break;
            }
            // Tag 26 is field 3, length-delimited, decoded with the same strict UTF-8 rule as
            // field 1.
            case 26: {
              String s = input.readStringRequireUtf8();

              typeForV0Only_ = s;
              break;
            }
            case 32: {

              xForV0Only_ = input.readInt32();
              break;
            }
            case 40: {

              yForV0Only_ = input.readInt32();
              break;
            }
            // Tags 48 and 56 are fields 6 and 7 as varints; fields 4 and 5 use tags 32 and 40
            // above.
            case 48: {

              width_ = input.readInt32();
              break;
            }
            case 56: {

              height_ = input.readInt32();
              break;
            }
            // Tag 66 is field 8, length-delimited (8 << 3 | 2); the bytes are kept as an immutable
            // ByteString.
            case 66: {

              image_ = input.readBytes();
              break;
            }
            // Tag 74 is field 9, length-delimited; each child is parsed recursively with this
            // class's own parser, so nesting depth is bounded by CodedInputStream's recursion
            // limit.
            case 74: {
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                children_ = new ArrayList<InspectorView>();
                mutable_bitField0_ |= 0x00000001;
              }
              children_.add(
                  input.readMessage(parser(), extensionRegistry));
              break;
            }
            // Tag 80 is field 10 as a varint, read as a 64-bit id.
            case 80: {

              id_ = input.readInt64();
              break;
            }
            // Tag 88 is field 11 as a varint (11 << 3).
            case 88: {

              imageId_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Seals children even after a failure, so a partial tree attached to the exception cannot
        // be changed through getChildrenList.
        if (((mutable_bitField0_ & 0x00000001) != 0)) {
          children_ = Collections.unmodifiableList(children_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
      return SkiaParser.InspectorView_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return SkiaParser.InspectorView_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SkiaParser.InspectorView.class, SkiaParser.InspectorView.Builder.class);
    }

    public static final int ID_FOR_V0_ONLY_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; the two getters below convert lazily and cache the
     * form they produce, and volatile makes the swapped reference visible to other threads.
     */
    private volatile Object idForV0Only_;

    /**
     * <code>string id_for_v0_only = 1 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public String getIdForV0Only() {
      // If the field still holds a ByteString, decodes it as UTF-8 once and stores the String back
      // so later calls skip the decoding.
      Object ref = idForV0Only_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        idForV0Only_ = s;
        return s;
      }
    }
    /**
     * <code>string id_for_v0_only = 1 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public ByteString
        getIdForV0OnlyBytes() {
      // Reverse conversion: encodes the String to UTF-8 bytes once and caches the ByteString in
      // the field for later calls.
      Object ref = idForV0Only_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        idForV0Only_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int TIMESTAMP_FOR_V0_ONLY_FIELD_NUMBER = 2;
    private long timestampForV0Only_;

    /**
     * <code>int64 timestamp_for_v0_only = 2 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public long getTimestampForV0Only() {
      return timestampForV0Only_;
    }

    public static final int TYPE_FOR_V0_ONLY_FIELD_NUMBER = 3;
    /**
     * Same String-or-ByteString caching scheme as the field above, for field 3.
     */
    private volatile Object typeForV0Only_;

    /**
     * <code>string type_for_v0_only = 3 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public String getTypeForV0Only() {
      // Decodes and caches on first String access when the parser left raw bytes in place.
      Object ref = typeForV0Only_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        typeForV0Only_ = s;
        return s;
      }
    }
    /**
     * <code>string type_for_v0_only = 3 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public ByteString
        getTypeForV0OnlyBytes() {
      // Encodes and caches on first bytes access when the field holds a String.
      Object ref = typeForV0Only_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        typeForV0Only_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int X_FOR_V0_ONLY_FIELD_NUMBER = 4;
    private int xForV0Only_;

    /**
     * <code>int32 x_for_v0_only = 4 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public int getXForV0Only() {
      return xForV0Only_;
    }

    public static final int Y_FOR_V0_ONLY_FIELD_NUMBER = 5;
    private int yForV0Only_;

    /**
     * <code>int32 y_for_v0_only = 5 [deprecated = true];</code>
     */
    @Deprecated
    @Override
    public int getYForV0Only() {
      return yForV0Only_;
    }

    public static final int WIDTH_FIELD_NUMBER = 6;
    private int width_;

    /**
     * <code>int32 width = 6;</code>
     */
    @Override
    public int getWidth() {
      return width_;
    }

    public static final int HEIGHT_FIELD_NUMBER = 7;
    private int height_;

    /**
     * <code>int32 height = 7;</code>
     */
    @Override
    public int getHeight() {
      return height_;
    }

    public static final int IMAGE_FIELD_NUMBER = 8;
    /**
     * Bytes for field 8; empty unless set, and omitted from output when empty.
     */
    private ByteString image_;

    /**
     * <code>bytes image = 8;</code>
     */
    @Override
    public ByteString getImage() {
      return image_;
    }

    public static final int CHILDREN_FIELD_NUMBER = 9;
    /**
     * Child views in wire order; parsing and buildPartial seal this list before it is handed out.
     */
    private List<InspectorView> children_;

    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    @Override
    public List<InspectorView> getChildrenList() {
      // Returns the stored list itself; callers get the unmodifiable list, not a copy.
      return children_;
    }
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    @Override
    public List<? extends InspectorViewOrBuilder>
        getChildrenOrBuilderList() {
      return children_;
    }
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    @Override
    public int getChildrenCount() {
      return children_.size();
    }
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    @Override
    public InspectorView getChildren(int index) {
      return children_.get(index);
    }
    /**
     * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
     */
    @Override
    public InspectorViewOrBuilder getChildrenOrBuilder(
        int index) {
      return children_.get(index);
    }

    public static final int ID_FIELD_NUMBER = 10;
    private long id_;

    /**
     * <code>int64 id = 10;</code>
     */
    @Override
    public long getId() {
      return id_;
    }

    public static final int IMAGE_ID_FIELD_NUMBER = 11;
    private int imageId_;

    /**
     * <code>int32 image_id = 11;</code>
     */
    @Override
    public int getImageId() {
      return imageId_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
      // isStringEmpty works on both the String and ByteString forms, so the check does not force a
      // conversion.
      if (!GeneratedMessageV3.isStringEmpty(idForV0Only_)) {
        GeneratedMessageV3.writeString(output, 1, idForV0Only_);
      }
      if (timestampForV0Only_ != 0L) {
        output.writeInt64(2, timestampForV0Only_);
      }
      if (!GeneratedMessageV3.isStringEmpty(typeForV0Only_)) {
        GeneratedMessageV3.writeString(output, 3, typeForV0Only_);
      }
      if (xForV0Only_ != 0) {
        output.writeInt32(4, xForV0Only_);
      }
      if (yForV0Only_ != 0) {
        output.writeInt32(5, yForV0Only_);
      }
      if (width_ != 0) {
        output.writeInt32(6, width_);
      }
      if (height_ != 0) {
        output.writeInt32(7, height_);
      }
      if (!image_.isEmpty()) {
        output.writeBytes(8, image_);
      }
      // Each child is written as its own field 9 record, recursing through the child's writeTo, so
      // writing time grows with the size of the whole subtree.
      for (int i = 0; i < children_.size(); i++) {
        output.writeMessage(9, children_.get(i));
      }
      if (id_ != 0L) {
        output.writeInt64(10, id_);
      }
      if (imageId_ != 0) {
        output.writeInt32(11, imageId_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      // computeStringSize also handles either stored form, mirroring the check in writeTo.
      if (!GeneratedMessageV3.isStringEmpty(idForV0Only_)) {
        size += GeneratedMessageV3.computeStringSize(1, idForV0Only_);
      }
      if (timestampForV0Only_ != 0L) {
        size += CodedOutputStream
            .computeInt64Size(2, timestampForV0Only_);
      }
      if (!GeneratedMessageV3.isStringEmpty(typeForV0Only_)) {
        size += GeneratedMessageV3.computeStringSize(3, typeForV0Only_);
      }
      if (xForV0Only_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(4, xForV0Only_);
      }
      if (yForV0Only_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(5, yForV0Only_);
      }
      if (width_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(6, width_);
      }
      if (height_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(7, height_);
      }
      if (!image_.isEmpty()) {
        size += CodedOutputStream
            .computeBytesSize(8, image_);
      }
      // Child sizes come from each child's cached getSerializedSize, so a tree's size is computed
      // once per node.
      for (int i = 0; i < children_.size(); i++) {
        size += CodedOutputStream
            .computeMessageSize(9, children_.get(i));
      }
      if (id_ != 0L) {
        size += CodedOutputStream
            .computeInt64Size(10, id_);
      }
      if (imageId_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(11, imageId_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SkiaParser.InspectorView)) {
        return super.equals(obj);
      }
      SkiaParser.InspectorView other = (SkiaParser.InspectorView) obj;

      // String fields compare through their String getters, which may convert and cache the stored
      // form as a side effect.
      if (!getIdForV0Only()
          .equals(other.getIdForV0Only())) {
        return false;
      }
      if (!(getTimestampForV0Only()
          == other.getTimestampForV0Only())) {
        return false;
      }
      if (!getTypeForV0Only()
          .equals(other.getTypeForV0Only())) {
        return false;
      }
      if (!(getXForV0Only()
          == other.getXForV0Only())) {
        return false;
      }
      if (!(getYForV0Only()
          == other.getYForV0Only())) {
        return false;
      }
      if (!(getWidth()
          == other.getWidth())) {
        return false;
      }
      if (!(getHeight()
          == other.getHeight())) {
        return false;
      }
      if (!getImage()
          .equals(other.getImage())) {
        return false;
      }
      // Children compare element by element and in order, which recurses through each child's
      // equals.
      if (!getChildrenList()
          .equals(other.getChildrenList())) {
        return false;
      }
      if (!(getId()
          == other.getId())) {
        return false;
      }
      if (!(getImageId()
          == other.getImageId())) {
        return false;
      }
      if (!unknownFields.equals(other.unknownFields)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ID_FOR_V0_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + getIdForV0Only().hashCode();
      hash = (37 * hash) + TIMESTAMP_FOR_V0_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTimestampForV0Only());
      hash = (37 * hash) + TYPE_FOR_V0_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + getTypeForV0Only().hashCode();
      hash = (37 * hash) + X_FOR_V0_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + getXForV0Only();
      hash = (37 * hash) + Y_FOR_V0_ONLY_FIELD_NUMBER;
      hash = (53 * hash) + getYForV0Only();
      hash = (37 * hash) + WIDTH_FIELD_NUMBER;
      hash = (53 * hash) + getWidth();
      hash = (37 * hash) + HEIGHT_FIELD_NUMBER;
      hash = (53 * hash) + getHeight();
      hash = (37 * hash) + IMAGE_FIELD_NUMBER;
      hash = (53 * hash) + getImage().hashCode();
      // Children enter the hash only when present, so an empty list and an unset one hash alike;
      // each child's hash is itself cached.
      if (getChildrenCount() > 0) {
        hash = (37 * hash) + CHILDREN_FIELD_NUMBER;
        hash = (53 * hash) + getChildrenList().hashCode();
      }
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getId());
      hash = (37 * hash) + IMAGE_ID_FIELD_NUMBER;
      hash = (53 * hash) + getImageId();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SkiaParser.InspectorView parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.InspectorView parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.InspectorView parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.InspectorView parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.InspectorView parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.InspectorView parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.InspectorView parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.InspectorView parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.InspectorView parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SkiaParser.InspectorView parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.InspectorView parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.InspectorView parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SkiaParser.InspectorView prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gives a fresh Builder; anything else is merged in field by field,
      // adopting the children list without copying.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code layoutinspector.proto.InspectorView}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:layoutinspector.proto.InspectorView)
        SkiaParser.InspectorViewOrBuilder {
      public static final Descriptors.Descriptor
      getDescriptor() {
        return SkiaParser.InspectorView_descriptor;
      }

      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return SkiaParser.InspectorView_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SkiaParser.InspectorView.class, SkiaParser.InspectorView.Builder.class);
      }

      // Construct using com.android.tools.idea.layoutinspector.proto.SkiaParser.InspectorView.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * With alwaysUseFieldBuilders set, the children field builder is created eagerly.
       */
      private void maybeForceBuilderInitialization() {
        if (SkiaParser.InspectorView.alwaysUseFieldBuilders) {
          getChildrenFieldBuilder();
        }
      }
      /**
       * Resets every field to its default; children either fall back to the shared empty list with
       * the ownership bit cleared, or are cleared inside an existing field builder.
       */
      @Override
      public Builder clear() {
        super.clear();
        idForV0Only_ = "";

        timestampForV0Only_ = 0L;

        typeForV0Only_ = "";

        xForV0Only_ = 0;

        yForV0Only_ = 0;

        width_ = 0;

        height_ = 0;

        image_ = ByteString.EMPTY;

        if (childrenBuilder_ == null) {
          children_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          childrenBuilder_.clear();
        }
        id_ = 0L;

        imageId_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
      getDescriptorForType() {
        return SkiaParser.InspectorView_descriptor;
      }

      @Override
      public InspectorView getDefaultInstanceForType() {
        return SkiaParser.InspectorView.getDefaultInstance();
      }

      @Override
      public SkiaParser.InspectorView build() {
        SkiaParser.InspectorView result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * String fields copy whichever form, String or ByteString, the Builder holds; the message
       * converts on demand. An owned children list is sealed and its ownership bit cleared so the
       * next Builder write copies it.
       */
      @Override
      public SkiaParser.InspectorView buildPartial() {
        InspectorView result = new SkiaParser.InspectorView(this);
        // from_bitField0_ is read here but not used further in this method.
        int from_bitField0_ = bitField0_;
        result.idForV0Only_ = idForV0Only_;
        result.timestampForV0Only_ = timestampForV0Only_;
        result.typeForV0Only_ = typeForV0Only_;
        result.xForV0Only_ = xForV0Only_;
        result.yForV0Only_ = yForV0Only_;
        result.width_ = width_;
        result.height_ = height_;
        result.image_ = image_;
        if (childrenBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            children_ = Collections.unmodifiableList(children_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.children_ = children_;
        } else {
          result.children_ = childrenBuilder_.build();
        }
        result.id_ = id_;
        result.imageId_ = imageId_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof SkiaParser.InspectorView) {
          return mergeFrom((SkiaParser.InspectorView)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Strings are taken when non-empty by copying other's stored object directly, avoiding a
       * conversion; scalars and image are taken when set; children are appended.
       */
      public Builder mergeFrom(SkiaParser.InspectorView other) {
        if (other == SkiaParser.InspectorView.getDefaultInstance()) {
          return this;
        }
        // The emptiness test goes through the String getter, which may convert and cache on other,
        // but the stored object is what gets copied.
        if (!other.getIdForV0Only().isEmpty()) {
          idForV0Only_ = other.idForV0Only_;
          onChanged();
        }
        if (other.getTimestampForV0Only() != 0L) {
          setTimestampForV0Only(other.getTimestampForV0Only());
        }
        if (!other.getTypeForV0Only().isEmpty()) {
          typeForV0Only_ = other.typeForV0Only_;
          onChanged();
        }
        if (other.getXForV0Only() != 0) {
          setXForV0Only(other.getXForV0Only());
        }
        if (other.getYForV0Only() != 0) {
          setYForV0Only(other.getYForV0Only());
        }
        if (other.getWidth() != 0) {
          setWidth(other.getWidth());
        }
        if (other.getHeight() != 0) {
          setHeight(other.getHeight());
        }
        // Reference comparison with ByteString.EMPTY, so only that shared empty instance is
        // treated as unset.
        if (other.getImage() != ByteString.EMPTY) {
          setImage(other.getImage());
        }
        // Without a field builder: an empty local list adopts other's immutable children list
        // unowned; otherwise the list is made mutable and other's children appended in order.
        if (childrenBuilder_ == null) {
          if (!other.children_.isEmpty()) {
            if (children_.isEmpty()) {
              children_ = other.children_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureChildrenIsMutable();
              children_.addAll(other.children_);
            }
            onChanged();
          }
        } else {
          // With an empty field builder it is disposed and other's list adopted, recreating the
          // field builder only under alwaysUseFieldBuilders; a non-empty one appends other's
          // children.
          if (!other.children_.isEmpty()) {
            if (childrenBuilder_.isEmpty()) {
              childrenBuilder_.dispose();
              childrenBuilder_ = null;
              children_ = other.children_;
              bitField0_ = (bitField0_ & ~0x00000001);
              childrenBuilder_ =
                  SkiaParser.InspectorView.alwaysUseFieldBuilders
                      ? getChildrenFieldBuilder() : null;
            } else {
              childrenBuilder_.addAllMessages(other.children_);
            }
          }
        }
        if (other.getId() != 0L) {
          setId(other.getId());
        }
        if (other.getImageId() != 0) {
          setImageId(other.getImageId());
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SkiaParser.InspectorView parsedMessage = null;
        try {
          // Parsed result is merged in, so children accumulate across calls; on error the partial
          // view read so far is still merged before rethrowing.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SkiaParser.InspectorView) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 set means children_ is a private ArrayList owned by this Builder; clear means it
       * may be shared and must be copied before an in-place change.
       */
      private int bitField0_;

      /**
       * Builder copy of the String-or-ByteString field; unlike the message's field it is not
       * volatile.
       */
      private Object idForV0Only_ = "";
      /**
       * <code>string id_for_v0_only = 1 [deprecated = true];</code>
       */
      @Deprecated public String getIdForV0Only() {
        // Decodes a ByteString to a String on first access and caches it, same as the message-side
        // getter.
        Object ref = idForV0Only_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          idForV0Only_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string id_for_v0_only = 1 [deprecated = true];</code>
       */
      @Deprecated public ByteString
          getIdForV0OnlyBytes() {
        Object ref = idForV0Only_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          idForV0Only_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string id_for_v0_only = 1 [deprecated = true];</code>
       */
      @Deprecated public Builder setIdForV0Only(
          String value) {
        // Null is rejected; the String is stored as is and encoded only when bytes are requested
        // or the message is written.
        if (value == null) {
          throw new NullPointerException();
        }

        idForV0Only_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string id_for_v0_only = 1 [deprecated = true];</code>
       */
      @Deprecated public Builder clearIdForV0Only() {

        // Resets to the default instance's value, the empty String.
        idForV0Only_ = getDefaultInstance().getIdForV0Only();
        onChanged();
        return this;
      }
      /**
       * <code>string id_for_v0_only = 1 [deprecated = true];</code>
       */
      @Deprecated public Builder setIdForV0OnlyBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Rejects bytes that are not valid UTF-8, so the String getter can later decode them
        // without loss.
        checkByteStringIsUtf8(value);

        idForV0Only_ = value;
        onChanged();
        return this;
      }

      private long timestampForV0Only_ ;
      /**
       * <code>int64 timestamp_for_v0_only = 2 [deprecated = true];</code>
       */
      @Deprecated
      @Override
      public long getTimestampForV0Only() {
        return timestampForV0Only_;
      }
      /**
       * <code>int64 timestamp_for_v0_only = 2 [deprecated = true];</code>
       */
      @Deprecated public Builder setTimestampForV0Only(long value) {

        // Any long is accepted and stored as a varint; 0 means unset and is not written.
        timestampForV0Only_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 timestamp_for_v0_only = 2 [deprecated = true];</code>
       */
      @Deprecated public Builder clearTimestampForV0Only() {

        timestampForV0Only_ = 0L;
        onChanged();
        return this;
      }

      private Object typeForV0Only_ = "";
      /**
       * <code>string type_for_v0_only = 3 [deprecated = true];</code>
       */
      @Deprecated public String getTypeForV0Only() {
        Object ref = typeForV0Only_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          typeForV0Only_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string type_for_v0_only = 3 [deprecated = true];</code>
       */
      @Deprecated public ByteString
          getTypeForV0OnlyBytes() {
        Object ref = typeForV0Only_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          typeForV0Only_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string type_for_v0_only = 3 [deprecated = true];</code>
       */
      @Deprecated public Builder setTypeForV0Only(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }

        // Null is rejected; the String is kept until a bytes form is needed.
        typeForV0Only_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string type_for_v0_only = 3 [deprecated = true];</code>
       */
      @Deprecated public Builder clearTypeForV0Only() {

        typeForV0Only_ = getDefaultInstance().getTypeForV0Only();
        onChanged();
        return this;
      }
      /**
       * <code>string type_for_v0_only = 3 [deprecated = true];</code>
       */
      @Deprecated public Builder setTypeForV0OnlyBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Same UTF-8 check as the field 1 bytes setter before storing.
        checkByteStringIsUtf8(value);

        typeForV0Only_ = value;
        onChanged();
        return this;
      }

      private int xForV0Only_ ;
      /**
       * <code>int32 x_for_v0_only = 4 [deprecated = true];</code>
       */
      @Deprecated
      @Override
      public int getXForV0Only() {
        return xForV0Only_;
      }
      /**
       * <code>int32 x_for_v0_only = 4 [deprecated = true];</code>
       */
      @Deprecated public Builder setXForV0Only(int value) {

        // Plain int32 storage; negative values serialize as ten-byte varints.
        xForV0Only_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 x_for_v0_only = 4 [deprecated = true];</code>
       */
      @Deprecated public Builder clearXForV0Only() {

        xForV0Only_ = 0;
        onChanged();
        return this;
      }

      private int yForV0Only_ ;
      /**
       * <code>int32 y_for_v0_only = 5 [deprecated = true];</code>
       */
      @Deprecated
      @Override
      public int getYForV0Only() {
        return yForV0Only_;
      }
      /**
       * <code>int32 y_for_v0_only = 5 [deprecated = true];</code>
       */
      @Deprecated public Builder setYForV0Only(int value) {

        yForV0Only_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 y_for_v0_only = 5 [deprecated = true];</code>
       */
      @Deprecated public Builder clearYForV0Only() {

        yForV0Only_ = 0;
        onChanged();
        return this;
      }

      private int width_ ;
      /**
       * <code>int32 width = 6;</code>
       */
      @Override
      public int getWidth() {
        return width_;
      }
      /**
       * <code>int32 width = 6;</code>
       */
      public Builder setWidth(int value) {

        width_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 width = 6;</code>
       */
      public Builder clearWidth() {

        width_ = 0;
        onChanged();
        return this;
      }

      private int height_ ;
      /**
       * <code>int32 height = 7;</code>
       */
      @Override
      public int getHeight() {
        return height_;
      }
      /**
       * <code>int32 height = 7;</code>
       */
      public Builder setHeight(int value) {

        height_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 height = 7;</code>
       */
      public Builder clearHeight() {

        height_ = 0;
        onChanged();
        return this;
      }

      private ByteString image_ = ByteString.EMPTY;
      /**
       * <code>bytes image = 8;</code>
       */
      @Override
      public ByteString getImage() {
        return image_;
      }
      /**
       * <code>bytes image = 8;</code>
       */
      public Builder setImage(ByteString value) {
        // Null is rejected; the ByteString is immutable, so storing the reference is enough.
        if (value == null) {
          throw new NullPointerException();
        }

        image_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes image = 8;</code>
       */
      public Builder clearImage() {

        // Restores ByteString.EMPTY from the default instance.
        image_ = getDefaultInstance().getImage();
        onChanged();
        return this;
      }

      private List<InspectorView> children_ =
          Collections.emptyList();
      /**
       * Copy-on-write for children: the first in-place change copies a shared list into a new
       * ArrayList and sets the bit so later changes skip the copy.
       */
      private void ensureChildrenIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          children_ = new ArrayList<InspectorView>(children_);
          bitField0_ |= 0x00000001;
        }
      }

      /**
       * Created on demand when child builders are requested; afterwards it holds the children and
       * children_ is null.
       */
      private RepeatedFieldBuilderV3<
          SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder> childrenBuilder_;

      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      @Override
      public List<InspectorView> getChildrenList() {
        // Read accessors branch on the field builder because once it exists children_ is null.
        if (childrenBuilder_ == null) {
          return Collections.unmodifiableList(children_);
        } else {
          return childrenBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      @Override
      public int getChildrenCount() {
        if (childrenBuilder_ == null) {
          return children_.size();
        } else {
          return childrenBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      @Override
      public InspectorView getChildren(int index) {
        if (childrenBuilder_ == null) {
          return children_.get(index);
        } else {
          return childrenBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder setChildren(
          int index, InspectorView value) {
        if (childrenBuilder_ == null) {
          // Null children are rejected before the list is copied or changed.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildrenIsMutable();
          children_.set(index, value);
          onChanged();
        } else {
          childrenBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder setChildren(
          int index, InspectorView.Builder builderForValue) {
        // The child builder is built immediately; later changes to builderForValue are not
        // reflected here.
        if (childrenBuilder_ == null) {
          ensureChildrenIsMutable();
          children_.set(index, builderForValue.build());
          onChanged();
        } else {
          childrenBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder addChildren(InspectorView value) {
        if (childrenBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildrenIsMutable();
          children_.add(value);
          onChanged();
        } else {
          childrenBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder addChildren(
          int index, InspectorView value) {
        // Inserts at index with List.add semantics, shifting later children one place.
        if (childrenBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureChildrenIsMutable();
          children_.add(index, value);
          onChanged();
        } else {
          childrenBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder addChildren(
          InspectorView.Builder builderForValue) {
        if (childrenBuilder_ == null) {
          ensureChildrenIsMutable();
          children_.add(builderForValue.build());
          onChanged();
        } else {
          childrenBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder addChildren(
          int index, InspectorView.Builder builderForValue) {
        if (childrenBuilder_ == null) {
          ensureChildrenIsMutable();
          children_.add(index, builderForValue.build());
          onChanged();
        } else {
          childrenBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder addAllChildren(
          Iterable<? extends InspectorView> values) {
        // Makes the list owned, then appends every element of values in iteration order.
        if (childrenBuilder_ == null) {
          ensureChildrenIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, children_);
          onChanged();
        } else {
          childrenBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder clearChildren() {
        // Without a field builder the list is replaced with the shared empty list, dropping
        // ownership instead of emptying in place.
        if (childrenBuilder_ == null) {
          children_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          childrenBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public Builder removeChildren(int index) {
        if (childrenBuilder_ == null) {
          ensureChildrenIsMutable();
          children_.remove(index);
          onChanged();
        } else {
          childrenBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public InspectorView.Builder getChildrenBuilder(
          int index) {
        // Returns a live builder for one child, switching to field-builder mode; edits show up in
        // the next build.
        return getChildrenFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      @Override
      public InspectorViewOrBuilder getChildrenOrBuilder(
          int index) {
        if (childrenBuilder_ == null) {
          return children_.get(index);  } else {
          return childrenBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      @Override
      public List<? extends InspectorViewOrBuilder>
      getChildrenOrBuilderList() {
        if (childrenBuilder_ != null) {
          return childrenBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(children_);
        }
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public InspectorView.Builder addChildrenBuilder() {
        // Appends a default child and returns its live builder, a common way to grow a tree in
        // place.
        return getChildrenFieldBuilder().addBuilder(
            SkiaParser.InspectorView.getDefaultInstance());
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public InspectorView.Builder addChildrenBuilder(
          int index) {
        return getChildrenFieldBuilder().addBuilder(
            index, SkiaParser.InspectorView.getDefaultInstance());
      }
      /**
       * <code>repeated .layoutinspector.proto.InspectorView children = 9;</code>
       */
      public List<InspectorView.Builder>
      getChildrenBuilderList() {
        // Builders for all current children, forcing field-builder mode.
        return getChildrenFieldBuilder().getBuilderList();
      }
      /**
       * Lazily creates the children field builder from the current list and ownership bit, then
       * nulls children_ so the field builder is the only store.
       */
      private RepeatedFieldBuilderV3<
          SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder>
      getChildrenFieldBuilder() {
        if (childrenBuilder_ == null) {
          childrenBuilder_ = new RepeatedFieldBuilderV3<
              SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder>(
              children_,
              ((bitField0_ & 0x00000001) != 0),
              getParentForChildren(),
              isClean());
          children_ = null;
        }
        return childrenBuilder_;
      }

      private long id_ ;
      /**
       * <code>int64 id = 10;</code>
       */
      @Override
      public long getId() {
        return id_;
      }
      /**
       * <code>int64 id = 10;</code>
       */
      public Builder setId(long value) {

        // Any long is accepted; 0 is the default and is omitted when writing.
        id_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 id = 10;</code>
       */
      public Builder clearId() {

        id_ = 0L;
        onChanged();
        return this;
      }

      private int imageId_ ;
      /**
       * <code>int32 image_id = 11;</code>
       */
      @Override
      public int getImageId() {
        return imageId_;
      }
      /**
       * <code>int32 image_id = 11;</code>
       */
      public Builder setImageId(int value) {

        // Any int is accepted; 0 is the default and is omitted when writing.
        imageId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 image_id = 11;</code>
       */
      public Builder clearImageId() {

        imageId_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.mergeUnknownFields(unknownFields);
      }

      // @@protoc_insertion_point(builder_scope:layoutinspector.proto.InspectorView)
    }

    // @@protoc_insertion_point(class_scope:layoutinspector.proto.InspectorView)
    private static final SkiaParser.InspectorView DEFAULT_INSTANCE;
    static {
      // Shared empty view; getRoot in GetViewTreeResponse returns it when no root is set.
      DEFAULT_INSTANCE = new SkiaParser.InspectorView();
    }

    public static SkiaParser.InspectorView getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Used both by the public parse methods and recursively by the parsing constructor for each
     * child view.
     */
    private static final Parser<InspectorView>
        PARSER = new AbstractParser<InspectorView>() {
      @Override
      public InspectorView parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new InspectorView(input, extensionRegistry);
      }
    };

    public static Parser<InspectorView> parser() {
      return PARSER;
    }

    @Override
    public Parser<InspectorView> getParserForType() {
      return PARSER;
    }

    @Override
    public SkiaParser.InspectorView getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of GetViewTreeResponse. Only the message-typed root field has hasRoot; the
   * bytes and int fields have no presence and read as empty or zero when unset.
   */
  public interface GetViewTreeResponseOrBuilder extends
      MessageOrBuilder{
    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    boolean hasRoot();
    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    InspectorView getRoot();
    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    InspectorViewOrBuilder getRootOrBuilder();

    /**
     * Bytes of field 2, empty when unset.
     */
    ByteString getImage();

    /**
     * Int of field 3, zero when unset.
     */
    int getImageId();
  }
  /**
   * Protobuf type {@code layoutinspector.proto.GetViewTreeResponse}
   */
  public  static final class GetViewTreeResponse extends
      GeneratedMessageV3 implements GetViewTreeResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use GetViewTreeResponse.newBuilder() to construct.
    private GetViewTreeResponse(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * root_ is left null to mean "no root"; the image bytes start as ByteString.EMPTY.
     */
    private GetViewTreeResponse() {
      image_ = ByteString.EMPTY;
    }

    @Override
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new GetViewTreeResponse();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Decodes one response; the root subtree is parsed through InspectorView's own parser.
     */
    private GetViewTreeResponse(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1. If root appears more than once, the earlier value becomes a
            // builder and the later one is merged on top: non-zero scalars overwrite, and children
            // are appended.
            case 10: {
              SkiaParser.InspectorView.Builder subBuilder = null;
              if (root_ != null) {
                subBuilder = root_.toBuilder();
              }
              root_ = input.readMessage(SkiaParser.InspectorView.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(root_);
                root_ = subBuilder.buildPartial();
              }

              break;
            }
            // Tag 18 is field 2, length-delimited (2 << 3 | 2).
            case 18: {

              image_ = input.readBytes();
              break;
            }
            // Tag 24 is field 3 as a varint.
            case 24: {

              imageId_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
      return SkiaParser.GetViewTreeResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return SkiaParser.GetViewTreeResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SkiaParser.GetViewTreeResponse.class, SkiaParser.GetViewTreeResponse.Builder.class);
    }

    public static final int ROOT_FIELD_NUMBER = 1;
    private SkiaParser.InspectorView root_;

    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    @Override
    public boolean hasRoot() {
      // Presence is simply a non-null root_, set only when field 1 was parsed or built in.
      return root_ != null;
    }
    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    @Override
    public SkiaParser.InspectorView getRoot() {
      // Never returns null: an unset root reads as InspectorView's default instance, so callers
      // should check hasRoot to tell the two apart.
      return root_ == null ? SkiaParser.InspectorView.getDefaultInstance() : root_;
    }
    /**
     * <code>.layoutinspector.proto.InspectorView root = 1;</code>
     */
    @Override
    public SkiaParser.InspectorViewOrBuilder getRootOrBuilder() {
      return getRoot();
    }

    public static final int IMAGE_FIELD_NUMBER = 2;
    private ByteString image_;

    @Override
    public ByteString getImage() {
      return image_;
    }

    public static final int IMAGE_ID_FIELD_NUMBER = 3;
    private int imageId_;

    @Override
    public int getImageId() {
      return imageId_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
      // Root is written whenever present, even if all its fields are defaults, so an empty root
      // still costs two bytes: one tag byte and a zero length.
      if (root_ != null) {
        output.writeMessage(1, getRoot());
      }
      if (!image_.isEmpty()) {
        output.writeBytes(2, image_);
      }
      if (imageId_ != 0) {
        output.writeInt32(3, imageId_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      // Uses the root's cached serialized size plus tag and length prefix, matching what writeTo
      // emits.
      if (root_ != null) {
        size += CodedOutputStream
            .computeMessageSize(1, getRoot());
      }
      if (!image_.isEmpty()) {
        size += CodedOutputStream
            .computeBytesSize(2, image_);
      }
      if (imageId_ != 0) {
        size += CodedOutputStream
            .computeInt32Size(3, imageId_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SkiaParser.GetViewTreeResponse)) {
        return super.equals(obj);
      }
      SkiaParser.GetViewTreeResponse other = (SkiaParser.GetViewTreeResponse) obj;

      // Presence must match before contents are compared, so an unset root and an explicit empty
      // root are not equal.
      if (hasRoot() != other.hasRoot()) {
        return false;
      }
      if (hasRoot()) {
        if (!getRoot()
            .equals(other.getRoot())) {
          return false;
        }
      }
      if (!getImage()
          .equals(other.getImage())) {
        return false;
      }
      if (!(getImageId()
          == other.getImageId())) {
        return false;
      }
      if (!unknownFields.equals(other.unknownFields)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Root enters the hash only when present, matching the presence check in equals.
      if (hasRoot()) {
        hash = (37 * hash) + ROOT_FIELD_NUMBER;
        hash = (53 * hash) + getRoot().hashCode();
      }
      hash = (37 * hash) + IMAGE_FIELD_NUMBER;
      hash = (53 * hash) + getImage().hashCode();
      hash = (37 * hash) + IMAGE_ID_FIELD_NUMBER;
      hash = (53 * hash) + getImageId();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SkiaParser.GetViewTreeResponse parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeResponse parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeResponse parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static SkiaParser.GetViewTreeResponse parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SkiaParser.GetViewTreeResponse prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code layoutinspector.proto.GetViewTreeResponse}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:layoutinspector.proto.GetViewTreeResponse)
        SkiaParser.GetViewTreeResponseOrBuilder {
      public static final Descriptors.Descriptor
      getDescriptor() {
        return SkiaParser.GetViewTreeResponse_descriptor;
      }

      @Override
      protected FieldAccessorTable
      internalGetFieldAccessorTable() {
        return SkiaParser.GetViewTreeResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SkiaParser.GetViewTreeResponse.class, SkiaParser.GetViewTreeResponse.Builder.class);
      }

      // Construct using com.android.tools.idea.layoutinspector.proto.SkiaParser.GetViewTreeResponse.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * This message has no repeated fields, so nothing is created eagerly; the root field builder
       * is made only on demand.
       */
      private void maybeForceBuilderInitialization() {
        if (SkiaParser.GetViewTreeResponse.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Both branches drop the stored root; when a single-field builder existed it is discarded
       * rather than cleared, so outstanding root builders no longer affect this Builder.
       */
      @Override
      public Builder clear() {
        super.clear();
        if (rootBuilder_ == null) {
          root_ = null;
        } else {
          root_ = null;
          rootBuilder_ = null;
        }
        image_ = ByteString.EMPTY;

        imageId_ = 0;

        return this;
      }

      @Override
      public Descriptors.Descriptor
      getDescriptorForType() {
        return SkiaParser.GetViewTreeResponse_descriptor;
      }

      @Override
      public GetViewTreeResponse getDefaultInstanceForType() {
        return SkiaParser.GetViewTreeResponse.getDefaultInstance();
      }

      @Override
      public SkiaParser.GetViewTreeResponse build() {
        SkiaParser.GetViewTreeResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Takes root from the field builder when one exists, otherwise the stored message or null,
       * which leaves the built response without a root.
       */
      @Override
      public SkiaParser.GetViewTreeResponse buildPartial() {
        GetViewTreeResponse result = new SkiaParser.GetViewTreeResponse(this);
        if (rootBuilder_ == null) {
          result.root_ = root_;
        } else {
          result.root_ = rootBuilder_.build();
        }
        result.image_ = image_;
        result.imageId_ = imageId_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof SkiaParser.GetViewTreeResponse) {
          return mergeFrom((SkiaParser.GetViewTreeResponse)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Root is merged recursively rather than replaced, while image and image id are overwritten
       * when other has them set.
       */
      public Builder mergeFrom(SkiaParser.GetViewTreeResponse other) {
        if (other == SkiaParser.GetViewTreeResponse.getDefaultInstance()) {
          return this;
        }
        if (other.hasRoot()) {
          mergeRoot(other.getRoot());
        }
        // Reference comparison with ByteString.EMPTY, so only that shared empty instance counts as
        // unset.
        if (other.getImage() != ByteString.EMPTY) {
          setImage(other.getImage());
        }
        if (other.getImageId() != 0) {
          setImageId(other.getImageId());
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SkiaParser.GetViewTreeResponse parsedMessage = null;
        try {
          // Parsed result is merged in; on a parse error the partial response is still merged
          // before the exception is rethrown.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SkiaParser.GetViewTreeResponse) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Root is stored either here or inside rootBuilder_, never in both: creating the field
       * builder nulls this field.
       */
      private SkiaParser.InspectorView root_ = null;
      private SingleFieldBuilderV3<
          SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder> rootBuilder_;
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public boolean hasRoot() {
        // A live field builder counts as present even if its contents are all defaults.
        return rootBuilder_ != null || root_ != null;
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public SkiaParser.InspectorView getRoot() {
        if (rootBuilder_ == null) {
          return root_ == null ? SkiaParser.InspectorView.getDefaultInstance() : root_;
        } else {
          return rootBuilder_.getMessage();
        }
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public Builder setRoot(SkiaParser.InspectorView value) {
        // Without a field builder, null is rejected and the message stored; with one, the value
        // goes to the field builder.
        if (rootBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          root_ = value;
          onChanged();
        } else {
          rootBuilder_.setMessage(value);
        }

        return this;
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public Builder setRoot(
          SkiaParser.InspectorView.Builder builderForValue) {
        // builderForValue is built immediately, so later edits to it are not seen by this Builder.
        if (rootBuilder_ == null) {
          root_ = builderForValue.build();
          onChanged();
        } else {
          rootBuilder_.setMessage(builderForValue.build());
        }

        return this;
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public Builder mergeRoot(SkiaParser.InspectorView value) {
        // Without a field builder, an existing root is merged with value through a temporary
        // builder into a new message; with no existing root, value is stored as is. Example: a
        // root with width 10 merged with a value of height 20 gives width 10, height 20.
        if (rootBuilder_ == null) {
          if (root_ != null) {
            root_ =
                SkiaParser.InspectorView.newBuilder(root_).mergeFrom(value).buildPartial();
          } else {
            root_ = value;
          }
          onChanged();
        } else {
          rootBuilder_.mergeFrom(value);
        }

        return this;
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public Builder clearRoot() {
        // Either way the root becomes unset; an existing field builder is dropped rather than
        // reused.
        if (rootBuilder_ == null) {
          root_ = null;
          onChanged();
        } else {
          root_ = null;
          rootBuilder_ = null;
        }

        return this;
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public SkiaParser.InspectorView.Builder getRootBuilder() {

        // Fires onChanged first, then switches to field-builder mode; the returned builder is
        // live, so edits land in the next build without another setRoot.
        onChanged();
        return getRootFieldBuilder().getBuilder();
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      public SkiaParser.InspectorViewOrBuilder getRootOrBuilder() {
        // Returns the field builder's live view when present, otherwise the stored root or the
        // default view, never null.
        if (rootBuilder_ != null) {
          return rootBuilder_.getMessageOrBuilder();
        } else {
          return root_ == null ?
              SkiaParser.InspectorView.getDefaultInstance() : root_;
        }
      }
      /**
       * <code>.layoutinspector.proto.InspectorView root = 1;</code>
       */
      private SingleFieldBuilderV3<
          SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder>
      getRootFieldBuilder() {
        // Seeds the single-field builder with getRoot, the default view when unset, then nulls
        // root_ so the field builder is the only store.
        if (rootBuilder_ == null) {
          rootBuilder_ = new SingleFieldBuilderV3<
              SkiaParser.InspectorView, SkiaParser.InspectorView.Builder, SkiaParser.InspectorViewOrBuilder>(
              getRoot(),
              getParentForChildren(),
              isClean());
          root_ = null;
        }
        return rootBuilder_;
      }

      private ByteString image_ = ByteString.EMPTY;
      /**
       * <code>bytes image = 2;</code>
       */
      @Override
      public ByteString getImage() {
        return image_;
      }
      /**
       * <code>bytes image = 2;</code>
       */
      public Builder setImage(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }

        // Null is rejected; the immutable ByteString is stored by reference.
        image_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes image = 2;</code>
       */
      public Builder clearImage() {

        // Restores ByteString.EMPTY from the default response.
        image_ = getDefaultInstance().getImage();
        onChanged();
        return this;
      }

      private int imageId_ ;
      /**
       * <code>int32 image_id = 3;</code>
       */
      @Override
      public int getImageId() {
        return imageId_;
      }
      /**
       * <code>int32 image_id = 3;</code>
       */
      public Builder setImageId(int value) {

        // Any int is accepted; 0 is the default and is not written.
        imageId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 image_id = 3;</code>
       */
      public Builder clearImageId() {

        imageId_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return (Builder) super.mergeUnknownFields(unknownFields);
      }

    }

    // @@protoc_insertion_point(class_scope:layoutinspector.proto.GetViewTreeResponse)
    private static final SkiaParser.GetViewTreeResponse DEFAULT_INSTANCE;
    static {
      // Shared default response: no root, empty image, image id 0.
      DEFAULT_INSTANCE = new SkiaParser.GetViewTreeResponse();
    }

    public static SkiaParser.GetViewTreeResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser behind every GetViewTreeResponse parseFrom overload and the Builder's stream merge.
     */
    private static final Parser<GetViewTreeResponse>
        PARSER = new AbstractParser<GetViewTreeResponse>() {
      @Override
      public GetViewTreeResponse parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new GetViewTreeResponse(input, extensionRegistry);
      }
    };

    public static Parser<GetViewTreeResponse> parser() {
      return PARSER;
    }

    @Override
    public Parser<GetViewTreeResponse> getParserForType() {
      return PARSER;
    }

    @Override
    public SkiaParser.GetViewTreeResponse getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * File-level descriptor; valid only after the static block below has completed.
   */
  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but assigned once in the static block and read through getDescriptor.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor split into string chunks that are concatenated; it must agree
    // with the field numbers and wire types the message classes use in their tag switches and
    // writers.
    String[] descriptorData = {
        "\n\nskia.proto\022\025layoutinspector.proto\032\033goog" +
            "le/protobuf/empty.proto\"T\n\021RequestedNode" +
            "Info\022\n\n\002id\030\001 \001(\003\022\t\n\001x\030\002 \001(\021\022\t\n\001y\030\003 \001(\021\022\r" +
            "\n\005width\030\004 \001(\005\022\016\n\006height\030\005 \001(\005\"\230\001\n\022GetVie" +
            "wTreeRequest\022\013\n\003skp\030\001 \001(\014\022\017\n\007version\030\002 \001" +
            "(\005\022A\n\017requested_nodes\030\003 \003(\0132(.layoutinsp" +
            "ector.proto.RequestedNodeInfo\022\r\n\005scale\030\004" +
            " \001(\002\022\022\n\ntotal_size\030\006 \001(\005\"\246\002\n\rInspectorVi" +
            "ew\022\032\n\016id_for_v0_only\030\001 \001(\tB\002\030\001\022!\n\025timest" +
            "amp_for_v0_only\030\002 \001(\003B\002\030\001\022\034\n\020type_for_v0" +
            "_only\030\003 \001(\tB\002\030\001\022\031\n\rx_for_v0_only\030\004 \001(\005B\002" +
            "\030\001\022\031\n\ry_for_v0_only\030\005 \001(\005B\002\030\001\022\r\n\005width\030\006 " +
            "\001(\005\022\016\n\006height\030\007 \001(\005\022\r\n\005image\030\010 \001(\014\0226\n\010ch" +
            "ildren\030\t \003(\0132$.layoutinspector.proto.Ins" +
            "pectorView\022\n\n\002id\030\n \001(\003\022\020\n\010image_id\030\013 \001(\005" +
            "\"j\n\023GetViewTreeResponse\0222\n\004root\030\001 \001(\0132$.l" +
            "ayoutinspector.proto.InspectorView\022\r\n\005ima" +
            "ge\030\002 \001(\014\022\020\n\010image_id\030\003 \001(\0052\340\002\n\021SkiaParse" +
            "rService\022f\n\013GetViewTree\022).layoutinspecto" +
            "r.proto.GetViewTreeRequest\032*.layoutinspe" +
            "ctor.proto.GetViewTreeResponse\"\000\022k\n\014GetV" +
            "iewTree2\022).layoutinspector.proto.GetView" +
            "TreeRequest\032*.layoutinspector.proto.GetV" +
            "iewTreeResponse\"\000(\0010\001\0228\n\004Ping\022\026.google.pr" +
            "otobuf.Empty\032\026.google.protobuf.Empty\"\000\022<\n" +
            "\010Shutdown\022\026.google.protobuf.Empty\032\026.googl" +
            "e.protobuf.Empty\"\000B:\n,com.android.tools." +
            "idea.layoutinspector.protoB\nSkiaParserb\006" +
            "proto3"
    };
    // Builds the file descriptor from the serialized form and resolves its one dependency, the
    // descriptor returned by EmptyProto, which must therefore be available first.
    descriptor = Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[] {
                com.android.tools.idea.protobuf.EmptyProto.getDescriptor(),
            });
    // Message types are looked up by position 0 through 3, so their order in the serialized
    // descriptor must match these four assignments.
    RequestedNodeInfo_descriptor =
        getDescriptor().getMessageTypes().get(0);
    // Names are the suffixes of the accessor methods, listed in field order; reflection finds
    // getId, setId and the like through "Id" and the rest.
    RequestedNodeInfo_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
        RequestedNodeInfo_descriptor,
        new String[] { "Id", "X", "Y", "Width", "Height", });
    GetViewTreeRequest_descriptor =
        getDescriptor().getMessageTypes().get(1);
    // Five names for GetViewTreeRequest; "RequestedNodes" maps to the repeated-field accessors
    // such as getRequestedNodesList.
    GetViewTreeRequest_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
        GetViewTreeRequest_descriptor,
        new String[] { "Skp", "Version", "RequestedNodes", "Scale", "TotalSize", });
    InspectorView_descriptor =
        getDescriptor().getMessageTypes().get(2);
    // Eleven names for InspectorView's eleven fields, in field-number order from IdForV0Only to
    // ImageId.
    InspectorView_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
        InspectorView_descriptor,
        new String[] { "IdForV0Only", "TimestampForV0Only", "TypeForV0Only", "XForV0Only", "YForV0Only", "Width", "Height", "Image", "Children", "Id", "ImageId", });
    GetViewTreeResponse_descriptor =
        getDescriptor().getMessageTypes().get(3);
    // Three names for GetViewTreeResponse; "Root" covers the message-typed field with hasRoot.
    GetViewTreeResponse_fieldAccessorTable = new
        GeneratedMessageV3.FieldAccessorTable(
        GetViewTreeResponse_descriptor,
        new String[] { "Root", "Image", "ImageId", });
    // Touches the dependency's descriptor once more after setup; the returned value is not used.
    com.android.tools.idea.protobuf.EmptyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
