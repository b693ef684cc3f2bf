/*
 * Defines two protocol buffer message types with their builders: a request that carries an
 * optional Event message and a callstack string, and a reply with no fields of its own. The static
 * block at the end of the outer class builds the file descriptor, picks each message descriptor by
 * index and creates a field accessor table for it; every nested getDescriptor and
 * internalGetFieldAccessorTable reads those statics. Parsing always goes through a type's PARSER,
 * which feeds a fresh Builder's stream mergeFrom and returns buildPartial. Builders record which
 * fields were assigned in bitField0_ and copy only those into the immutable message. Serialization
 * writes present fields, then any preserved unknown fields.
 */
package profiler.proto;

public final class InternalEnergy {
  /**
   * Private constructor so the outer class is only a holder for the nested types and static
   * descriptors and is never instantiated.
   */
  private InternalEnergy() {}

  /**
   * Body is empty because no extensions are declared here, so nothing is added to the registry.
   */
  public static void registerAllExtensions(com.android.tools.idea.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Upcasts and delegates to the lite overload, so both overloads end in the same empty body.
   */
  public static void registerAllExtensions(
      com.android.tools.idea.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.android.tools.idea.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Read-only view implemented by both the message and its Builder, so a method can accept either
   * without forcing a build.
   */
  public interface AddEnergyEventRequestOrBuilder extends
      com.android.tools.idea.protobuf.MessageOrBuilder {

    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     * @return Whether the energyEvent field is set.
     */
    boolean hasEnergyEvent();
    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     * @return The energyEvent.
     */
    com.android.tools.profiler.proto.Common.Event getEnergyEvent();
    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     */
    com.android.tools.profiler.proto.Common.EventOrBuilder getEnergyEventOrBuilder();

    /**
     * <code>string callstack = 2;</code>
     * @return The callstack.
     */
    java.lang.String getCallstack();
    /**
     * <code>string callstack = 2;</code>
     * @return The bytes for callstack.
     */
    com.android.tools.idea.protobuf.ByteString
        getCallstackBytes();
  }
  /**
   * Request carrying an energy event and its callstack.
   *
   * Protobuf type {@code profiler.proto.AddEnergyEventRequest}
   */
  public static final class AddEnergyEventRequest extends
      com.android.tools.idea.protobuf.GeneratedMessageV3 implements
      AddEnergyEventRequestOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use AddEnergyEventRequest.newBuilder() to construct.
    private AddEnergyEventRequest(com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The parent constructor takes the builder's unknown fields; the declared fields are filled
      // in afterwards by Builder.buildPartial0, and only for bits that are set.
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; energyEvent_ is left null, which is how this
     * message represents an absent event.
     */
    private AddEnergyEventRequest() {
      callstack_ = "";
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // Called by the protobuf runtime when it needs a blank instance; the unused parameter only
      // marks the call as coming from the runtime.
      return new AddEnergyEventRequest();
    }

    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Reads the outer static, which is assigned in the outer class's static block, so it is
      // non-null once the outer class is initialized.
      return profiler.proto.InternalEnergy.internal_static_profiler_proto_AddEnergyEventRequest_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the accessor names from the static block to this
      // class's and the Builder's methods on first use and returns the same table afterwards.
      return profiler.proto.InternalEnergy.internal_static_profiler_proto_AddEnergyEventRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              profiler.proto.InternalEnergy.AddEnergyEventRequest.class, profiler.proto.InternalEnergy.AddEnergyEventRequest.Builder.class);
    }

    public static final int ENERGY_EVENT_FIELD_NUMBER = 1;
    /**
     * Null means the field is absent; unlike the Builder, the message tracks presence by nullness
     * and has no bit field.
     */
    private com.android.tools.profiler.proto.Common.Event energyEvent_;
    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     * @return Whether the energyEvent field is set.
     */
    @java.lang.Override
    public boolean hasEnergyEvent() {
      // Presence test only; a set event that equals the default Event still reports true.
      return energyEvent_ != null;
    }
    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     * @return The energyEvent.
     */
    @java.lang.Override
    public com.android.tools.profiler.proto.Common.Event getEnergyEvent() {
      // Never returns null: an absent field reads as the default Event, so use hasEnergyEvent to
      // tell unset from set-to-default.
      return energyEvent_ == null ? com.android.tools.profiler.proto.Common.Event.getDefaultInstance() : energyEvent_;
    }
    /**
     * <code>.profiler.proto.Event energy_event = 1;</code>
     */
    @java.lang.Override
    public com.android.tools.profiler.proto.Common.EventOrBuilder getEnergyEventOrBuilder() {
      // The message holds no nested builder, so the OrBuilder view is the same object
      // getEnergyEvent would return.
      return energyEvent_ == null ? com.android.tools.profiler.proto.Common.Event.getDefaultInstance() : energyEvent_;
    }

    public static final int CALLSTACK_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString for the same UTF-8 text; the two getters below replace
     * one form with the other in place to avoid repeated conversion.
     */
    @SuppressWarnings("serial")
    private volatile java.lang.Object callstack_ = "";
    /**
     * <code>string callstack = 2;</code>
     * @return The callstack.
     */
    @java.lang.Override
    public java.lang.String getCallstack() {
      // Read the field once into a local so the type test and the cast act on the same object even
      // if another thread swaps the stored form meanwhile.
      java.lang.Object ref = callstack_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.android.tools.idea.protobuf.ByteString bs = 
            (com.android.tools.idea.protobuf.ByteString) ref;
        // Decoding cannot meet invalid UTF-8 bytes here, because parsing uses
        // readStringRequireUtf8 and setCallstackBytes checks the bytes before storing them.
        java.lang.String s = bs.toStringUtf8();
        // Caches the decoded String so later calls return it directly instead of decoding again.
        callstack_ = s;
        return s;
      }
    }
    /**
     * <code>string callstack = 2;</code>
     * @return The bytes for callstack.
     */
    @java.lang.Override
    public com.android.tools.idea.protobuf.ByteString
        getCallstackBytes() {
      java.lang.Object ref = callstack_;
      if (ref instanceof java.lang.String) {
        // Encodes once and caches the bytes; the String form is dropped, so a later getCallstack
        // decodes again.
        com.android.tools.idea.protobuf.ByteString b = 
            com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        callstack_ = b;
        return b;
      } else {
        return (com.android.tools.idea.protobuf.ByteString) ref;
      }
    }

    /**
     * Tri-state cache: -1 not yet computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // There are no required fields, so the check always succeeds and the cache is set to 1 the
      // first time.
      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.android.tools.idea.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Field 1 is written whenever an event is present, even one equal to the default Event,
      // because presence is decided by nullness and not by content.
      if (energyEvent_ != null) {
        output.writeMessage(1, getEnergyEvent());
      }
      // An empty callstack is omitted from the output, so a message with an empty callstack
      // serializes the same as one where it was never set.
      if (!com.android.tools.idea.protobuf.GeneratedMessageV3.isStringEmpty(callstack_)) {
        com.android.tools.idea.protobuf.GeneratedMessageV3.writeString(output, 2, callstack_);
      }
      // Unknown fields read during parsing are written back, so fields this code does not know
      // about survive a round trip.
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // -1 marks the size as not yet computed; caching is valid because the message cannot change
      // after construction.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // These conditions must match writeTo exactly, or the computed size would disagree with the
      // bytes written, for example when this message is nested with a length prefix.
      if (energyEvent_ != null) {
        size += com.android.tools.idea.protobuf.CodedOutputStream
          .computeMessageSize(1, getEnergyEvent());
      }
      if (!com.android.tools.idea.protobuf.GeneratedMessageV3.isStringEmpty(callstack_)) {
        size += com.android.tools.idea.protobuf.GeneratedMessageV3.computeStringSize(2, callstack_);
      }
      // Unknown fields count toward the size because writeTo emits them too.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      // A different type is handed to the superclass, which compares by descriptor and field
      // values instead of returning false outright.
      if (!(obj instanceof profiler.proto.InternalEnergy.AddEnergyEventRequest)) {
        return super.equals(obj);
      }
      profiler.proto.InternalEnergy.AddEnergyEventRequest other = (profiler.proto.InternalEnergy.AddEnergyEventRequest) obj;

      // Presence is compared first, so an unset event and an explicitly set default Event make the
      // messages unequal.
      if (hasEnergyEvent() != other.hasEnergyEvent()) return false;
      if (hasEnergyEvent()) {
        if (!getEnergyEvent()
            .equals(other.getEnergyEvent())) return false;
      }
      // Compared as decoded Strings, so one side holding bytes and the other a String still
      // compares by text.
      if (!getCallstack()
          .equals(other.getCallstack())) return false;
      // Unknown fields take part in equality, so two messages that differ only in unrecognized
      // data are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // Zero stands for not computed, so a hash that really works out to 0 is recomputed on every
      // call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Each field mixes its field number before its value, so the same value in a different field
      // changes the result; the fields used are the same ones equals compares, keeping equal
      // messages at equal hashes.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasEnergyEvent()) {
        hash = (37 * hash) + ENERGY_EVENT_FIELD_NUMBER;
        hash = (53 * hash) + getEnergyEvent().hashCode();
      }
      // The callstack is mixed in even when empty, matching equals, which always compares it.
      hash = (37 * hash) + CALLSTACK_FIELD_NUMBER;
      hash = (53 * hash) + getCallstack().hashCode();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom overload delegates to PARSER; malformed input raises
     * InvalidProtocolBufferException carrying the partly read message.
     */
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        java.nio.ByteBuffer data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        com.android.tools.idea.protobuf.ByteString data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        com.android.tools.idea.protobuf.ByteString data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Takes the whole array as exactly one message; trailing bytes are read as more fields, not as
     * a second message.
     */
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(byte[] data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        byte[] data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // The IOException variants let genuine stream errors surface as IOException rather than
      // wrapped as a protocol error.
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix first and then only that many bytes, so several messages can
      // be read one after another from one stream.
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseDelimitedFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input)
        throws java.io.IOException {
      // A CodedInputStream is read until its end or an end-group tag, so the caller must bound it
      // when other data follows.
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.AddEnergyEventRequest parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // toBuilder on the default instance takes the fast branch below and returns an empty
      // Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(profiler.proto.InternalEnergy.AddEnergyEventRequest prototype) {
      // Only fields present in the prototype are copied; its unknown fields are merged as well.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped; any other message has
      // its present fields merged into a new Builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // A Builder with a parent reports its changes upward, so an enclosing builder sees edits
      // made through this nested one.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Builder for a request carrying an energy event and its callstack.
     *
     * Protobuf type {@code profiler.proto.AddEnergyEventRequest}
     */
    public static final class Builder extends
        com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<Builder> implements
        profiler.proto.InternalEnergy.AddEnergyEventRequestOrBuilder {
      public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Same descriptor as the message class, so reflection over a Builder and over its built
        // message agrees.
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_AddEnergyEventRequest_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_AddEnergyEventRequest_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                profiler.proto.InternalEnergy.AddEnergyEventRequest.class, profiler.proto.InternalEnergy.AddEnergyEventRequest.Builder.class);
      }

      // Construct using AddEnergyEventRequest.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        // The parent receives change notifications from onChanged while this Builder is attached.
        super(parent);

      }
      @java.lang.Override
      public Builder clear() {
        // Resets the unknown fields and other base state before the field storage below.
        super.clear();
        // Clearing all bits means a buildPartial right after clear copies nothing and leaves the
        // message's constructor defaults.
        bitField0_ = 0;
        energyEvent_ = null;
        if (energyEventBuilder_ != null) {
          // Disposing detaches the nested field builder from this parent before the reference is
          // dropped.
          energyEventBuilder_.dispose();
          energyEventBuilder_ = null;
        }
        // Reset to the empty string, the value an absent callstack reads as.
        callstack_ = "";
        return this;
      }

      @java.lang.Override
      public com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_AddEnergyEventRequest_descriptor;
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.AddEnergyEventRequest getDefaultInstanceForType() {
        return profiler.proto.InternalEnergy.AddEnergyEventRequest.getDefaultInstance();
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.AddEnergyEventRequest build() {
        profiler.proto.InternalEnergy.AddEnergyEventRequest result = buildPartial();
        // Always passes because there are no required fields, so build never throws from this
        // check.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.AddEnergyEventRequest buildPartial() {
        // The constructor moves the unknown fields; declared fields are copied next.
        profiler.proto.InternalEnergy.AddEnergyEventRequest result = new profiler.proto.InternalEnergy.AddEnergyEventRequest(this);
        // Skipped when no field was assigned, leaving a null event and an empty callstack in the
        // result.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(profiler.proto.InternalEnergy.AddEnergyEventRequest result) {
        int from_bitField0_ = bitField0_;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // When a nested field builder exists it owns the value and energyEvent_ is null, so its
          // build is taken; otherwise the plain reference is shared as is.
          result.energyEvent_ = energyEventBuilder_ == null
              ? energyEvent_
              : energyEventBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          // Shares whichever form is stored, String or ByteString, with no conversion.
          result.callstack_ = callstack_;
        }
      }

      @java.lang.Override
      public Builder mergeFrom(com.android.tools.idea.protobuf.Message other) {
        if (other instanceof profiler.proto.InternalEnergy.AddEnergyEventRequest) {
          // A message of this exact type takes the typed merge below; any other type goes through
          // the descriptor-based merge of the superclass.
          return mergeFrom((profiler.proto.InternalEnergy.AddEnergyEventRequest)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(profiler.proto.InternalEnergy.AddEnergyEventRequest other) {
        // Identity check against the default instance, which has no fields set, so nothing would
        // change.
        if (other == profiler.proto.InternalEnergy.AddEnergyEventRequest.getDefaultInstance()) return this;
        if (other.hasEnergyEvent()) {
          // Merges field by field into any non-default existing event instead of replacing it.
          mergeEnergyEvent(other.getEnergyEvent());
        }
        // Non-empty overwrites and empty leaves the current value: with "a" here, merging "" keeps
        // "a", while merging "b" gives "b".
        if (!other.getCallstack().isEmpty()) {
          // Copies the stored reference so no UTF-8 conversion is done during the merge.
          callstack_ = other.callstack_;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        // No field is required, so a Builder is initialized in every state.
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          // A null registry is rejected before any input is consumed.
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at end of input; a tag is field number shifted left three bits, OR
            // wire type, so 10 is field 1 and 18 is field 2, both length-delimited.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Reads into the nested builder, so if field 1 occurs twice the second occurrence
                // merges into the first instead of replacing it.
                input.readMessage(
                    getEnergyEventFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                // Rejects invalid UTF-8; if field 2 occurs more than once the last value wins.
                callstack_ = input.readStringRequireUtf8();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              default: {
                // Unrecognized tags are kept as unknown fields; false means an end-group tag was
                // read, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // Turns a wrapped stream error back into the IOException it came from.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so the parent is told about fields already read before
          // the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Bit 0x1 marks energy_event as assigned and bit 0x2 marks callstack; buildPartial0 copies
       * only the marked fields.
       */
      private int bitField0_;

      /**
       * Storage for the event only while no nested field builder exists; once one is made this is
       * null and the field builder owns the value.
       */
      private com.android.tools.profiler.proto.Common.Event energyEvent_;
      private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
          com.android.tools.profiler.proto.Common.Event, com.android.tools.profiler.proto.Common.Event.Builder, com.android.tools.profiler.proto.Common.EventOrBuilder> energyEventBuilder_;
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       * @return Whether the energyEvent field is set.
       */
      public boolean hasEnergyEvent() {
        // Presence comes from the bit, not from nullness, because the value may live in the field
        // builder.
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       * @return The energyEvent.
       */
      public com.android.tools.profiler.proto.Common.Event getEnergyEvent() {
        // Reads whichever storage is active, falling back to the default Event when neither holds
        // a value.
        if (energyEventBuilder_ == null) {
          return energyEvent_ == null ? com.android.tools.profiler.proto.Common.Event.getDefaultInstance() : energyEvent_;
        } else {
          return energyEventBuilder_.getMessage();
        }
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public Builder setEnergyEvent(com.android.tools.profiler.proto.Common.Event value) {
        if (energyEventBuilder_ == null) {
          if (value == null) {
            // Null is rejected here before it can be stored as the value.
            throw new NullPointerException();
          }
          energyEvent_ = value;
        } else {
          // With a field builder present the new message goes through it, so the parent builder
          // keeps receiving change notifications.
          energyEventBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public Builder setEnergyEvent(
          com.android.tools.profiler.proto.Common.Event.Builder builderForValue) {
        if (energyEventBuilder_ == null) {
          // The given builder is built at once, so later changes to builderForValue are not
          // reflected here.
          energyEvent_ = builderForValue.build();
        } else {
          energyEventBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public Builder mergeEnergyEvent(com.android.tools.profiler.proto.Common.Event value) {
        if (energyEventBuilder_ == null) {
          // Only an existing non-default event is merged field by field; an unset or default event
          // is simply replaced by value, which needs no copy since messages are immutable.
          if (((bitField0_ & 0x00000001) != 0) &&
            energyEvent_ != null &&
            energyEvent_ != com.android.tools.profiler.proto.Common.Event.getDefaultInstance()) {
            // getEnergyEventBuilder creates the field builder, moving the current energyEvent_
            // into it before the merge.
            getEnergyEventBuilder().mergeFrom(value);
          } else {
            energyEvent_ = value;
          }
        } else {
          energyEventBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public Builder clearEnergyEvent() {
        // Clears the presence bit and both storages, so hasEnergyEvent reads false and
        // buildPartial leaves the event null.
        bitField0_ = (bitField0_ & ~0x00000001);
        energyEvent_ = null;
        if (energyEventBuilder_ != null) {
          energyEventBuilder_.dispose();
          energyEventBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public com.android.tools.profiler.proto.Common.Event.Builder getEnergyEventBuilder() {
        // Marks the field present on access alone, so a builder fetched but never changed still
        // makes buildPartial produce a default Event.
        bitField0_ |= 0x00000001;
        onChanged();
        return getEnergyEventFieldBuilder().getBuilder();
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      public com.android.tools.profiler.proto.Common.EventOrBuilder getEnergyEventOrBuilder() {
        if (energyEventBuilder_ != null) {
          // With a field builder active, this returns its live builder or its message without
          // building.
          return energyEventBuilder_.getMessageOrBuilder();
        } else {
          return energyEvent_ == null ?
            com.android.tools.profiler.proto.Common.Event.getDefaultInstance() : energyEvent_;
        }
      }
      /**
       * <code>.profiler.proto.Event energy_event = 1;</code>
       */
      private com.android.tools.idea.protobuf.SingleFieldBuilderV3<
          com.android.tools.profiler.proto.Common.Event, com.android.tools.profiler.proto.Common.Event.Builder, com.android.tools.profiler.proto.Common.EventOrBuilder>
          getEnergyEventFieldBuilder() {
        if (energyEventBuilder_ == null) {
          // Created lazily and seeded with the current value; isClean tells it whether this
          // builder has pending changes yet.
          energyEventBuilder_ = new com.android.tools.idea.protobuf.SingleFieldBuilderV3<
              com.android.tools.profiler.proto.Common.Event, com.android.tools.profiler.proto.Common.Event.Builder, com.android.tools.profiler.proto.Common.EventOrBuilder>(
                  getEnergyEvent(),
                  getParentForChildren(),
                  isClean());
          // Nulled so the field builder is the only source of the value from now on.
          energyEvent_ = null;
        }
        return energyEventBuilder_;
      }

      /**
       * Same String-or-ByteString storage as the message field; buildPartial0 shares the
       * reference.
       */
      private java.lang.Object callstack_ = "";
      /**
       * <code>string callstack = 2;</code>
       * @return The callstack.
       */
      public java.lang.String getCallstack() {
        java.lang.Object ref = callstack_;
        if (!(ref instanceof java.lang.String)) {
          com.android.tools.idea.protobuf.ByteString bs =
              (com.android.tools.idea.protobuf.ByteString) ref;
          // The stored bytes came from a UTF-8 check, so decoding gives back the text that was
          // set.
          java.lang.String s = bs.toStringUtf8();
          // Caches the String so later reads do not decode again.
          callstack_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>string callstack = 2;</code>
       * @return The bytes for callstack.
       */
      public com.android.tools.idea.protobuf.ByteString
          getCallstackBytes() {
        java.lang.Object ref = callstack_;
        if (ref instanceof String) {
          com.android.tools.idea.protobuf.ByteString b = 
              com.android.tools.idea.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          // Caches the encoded bytes in place of the String.
          callstack_ = b;
          return b;
        } else {
          return (com.android.tools.idea.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>string callstack = 2;</code>
       * @param value The callstack to set.
       * @return This builder for chaining.
       */
      public Builder setCallstack(
          java.lang.String value) {
        // Null is rejected; an empty string is accepted and sets the bit, though writeTo still
        // omits it.
        if (value == null) { throw new NullPointerException(); }
        callstack_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>string callstack = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearCallstack() {
        // Resets to the default instance's value, which is the empty string, and clears the bit so
        // buildPartial leaves the message's own empty default.
        callstack_ = getDefaultInstance().getCallstack();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
      /**
       * <code>string callstack = 2;</code>
       * @param value The bytes for callstack to set.
       * @return This builder for chaining.
       */
      public Builder setCallstackBytes(
          com.android.tools.idea.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        // Invalid UTF-8 throws here, so both getters can later decode the bytes without error.
        checkByteStringIsUtf8(value);
        callstack_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        // Overridden only to return this Builder type for chaining; the work is done by the
        // superclass.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared instance with no fields set; getDefaultInstance, newBuilder and the merge shortcut
     * compare against or start from it.
     */
    private static final profiler.proto.InternalEnergy.AddEnergyEventRequest DEFAULT_INSTANCE;
    static {
      // Built with the no-argument constructor, so the event is null and the callstack empty.
      DEFAULT_INSTANCE = new profiler.proto.InternalEnergy.AddEnergyEventRequest();
    }

    public static profiler.proto.InternalEnergy.AddEnergyEventRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.android.tools.idea.protobuf.Parser<AddEnergyEventRequest>
        PARSER = new com.android.tools.idea.protobuf.AbstractParser<AddEnergyEventRequest>() {
      // Parses into a new Builder and returns buildPartial without an initialization check.
      @java.lang.Override
      public AddEnergyEventRequest parsePartialFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
        // Starts from an empty Builder, so only fields present in the input end up in the result.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // The fields read before the error are attached, so a caller can inspect what was
          // parsed.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.android.tools.idea.protobuf.UninitializedMessageException e) {
          // Converted so every failure of this method surfaces as InvalidProtocolBufferException.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other stream error is wrapped the same way, again with the partly read message
          // attached.
          throw new com.android.tools.idea.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.android.tools.idea.protobuf.Parser<AddEnergyEventRequest> parser() {
      // Exposes the shared parser so callers can parse without naming a parseFrom overload.
      return PARSER;
    }

    @java.lang.Override
    public com.android.tools.idea.protobuf.Parser<AddEnergyEventRequest> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public profiler.proto.InternalEnergy.AddEnergyEventRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Empty view interface, kept so the reply and its Builder share a type like other message pairs.
   */
  public interface EmptyEnergyReplyOrBuilder extends
      com.android.tools.idea.protobuf.MessageOrBuilder {
  }
  /**
   * Reply without fields.
   *
   * Protobuf type {@code profiler.proto.EmptyEnergyReply}
   */
  public static final class EmptyEnergyReply extends
      com.android.tools.idea.protobuf.GeneratedMessageV3 implements
      EmptyEnergyReplyOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use EmptyEnergyReply.newBuilder() to construct.
    private EmptyEnergyReply(com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; there are no fields to initialize.
     */
    private EmptyEnergyReply() {
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new EmptyEnergyReply();
    }

    public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return profiler.proto.InternalEnergy.internal_static_profiler_proto_EmptyEnergyReply_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return profiler.proto.InternalEnergy.internal_static_profiler_proto_EmptyEnergyReply_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              profiler.proto.InternalEnergy.EmptyEnergyReply.class, profiler.proto.InternalEnergy.EmptyEnergyReply.Builder.class);
    }

    /**
     * Same tri-state cache as the request; with no fields it always becomes 1.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.android.tools.idea.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Only preserved unknown fields are written, so a reply parsed from empty input serializes
      // to zero bytes.
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // Cached after the first call; the size is just that of the unknown fields.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof profiler.proto.InternalEnergy.EmptyEnergyReply)) {
        return super.equals(obj);
      }
      profiler.proto.InternalEnergy.EmptyEnergyReply other = (profiler.proto.InternalEnergy.EmptyEnergyReply) obj;

      // With no declared fields, equality comes down to the unknown fields alone.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // Zero again means not computed.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // The descriptor hash separates this type from other messages whose unknown fields match.
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Like the request, every parse overload delegates to PARSER.
     */
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        java.nio.ByteBuffer data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        java.nio.ByteBuffer data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        com.android.tools.idea.protobuf.ByteString data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        com.android.tools.idea.protobuf.ByteString data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(byte[] data)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        byte[] data,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Stream variants surface real read errors as IOException.
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Reads a varint length prefix, then that many bytes, so consecutive replies can share one
      // stream.
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseDelimitedFrom(
        java.io.InputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static profiler.proto.InternalEnergy.EmptyEnergyReply parseFrom(
        com.android.tools.idea.protobuf.CodedInputStream input,
        com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.android.tools.idea.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Takes the empty-Builder branch of toBuilder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(profiler.proto.InternalEnergy.EmptyEnergyReply prototype) {
      // Only unknown fields can be copied from the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so a plain Builder is returned.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Parented builders forward changes to the enclosing builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Builder for a reply without fields.
     *
     * Protobuf type {@code profiler.proto.EmptyEnergyReply}
     */
    public static final class Builder extends
        com.android.tools.idea.protobuf.GeneratedMessageV3.Builder<Builder> implements
        profiler.proto.InternalEnergy.EmptyEnergyReplyOrBuilder {
      public static final com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_EmptyEnergyReply_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_EmptyEnergyReply_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                profiler.proto.InternalEnergy.EmptyEnergyReply.class, profiler.proto.InternalEnergy.EmptyEnergyReply.Builder.class);
      }

      // Construct using EmptyEnergyReply.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      @java.lang.Override
      public Builder clear() {
        // Only base state, such as unknown fields, needs resetting; there is no field storage or
        // bit field.
        super.clear();
        return this;
      }

      @java.lang.Override
      public com.android.tools.idea.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return profiler.proto.InternalEnergy.internal_static_profiler_proto_EmptyEnergyReply_descriptor;
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.EmptyEnergyReply getDefaultInstanceForType() {
        return profiler.proto.InternalEnergy.EmptyEnergyReply.getDefaultInstance();
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.EmptyEnergyReply build() {
        profiler.proto.InternalEnergy.EmptyEnergyReply result = buildPartial();
        if (!result.isInitialized()) {
          // isInitialized is always true for this type, so this exception is not reached.
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public profiler.proto.InternalEnergy.EmptyEnergyReply buildPartial() {
        // No declared fields and no bit field, so the new message carries only the unknown fields.
        profiler.proto.InternalEnergy.EmptyEnergyReply result = new profiler.proto.InternalEnergy.EmptyEnergyReply(this);
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder mergeFrom(com.android.tools.idea.protobuf.Message other) {
        // Non-matching message types go to the superclass's descriptor-based merge.
        if (other instanceof profiler.proto.InternalEnergy.EmptyEnergyReply) {
          return mergeFrom((profiler.proto.InternalEnergy.EmptyEnergyReply)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(profiler.proto.InternalEnergy.EmptyEnergyReply other) {
        // The default instance has no unknown fields to merge, so it returns early.
        if (other == profiler.proto.InternalEnergy.EmptyEnergyReply.getDefaultInstance()) return this;
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        // No required fields, so always initialized.
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        if (extensionRegistry == null) {
          // A null registry is rejected before reading.
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // A tag of 0 marks end of input; with no declared fields, every other tag takes the
            // default branch.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Each tag is stored as an unknown field; false means an end-group tag, which ends
                // the message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // Restores a wrapped stream error to the IOException it came from.
          throw e.unwrapIOException();
        } finally {
          // Parent notification happens even if parsing stops with an error.
          onChanged();
        } // finally
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        // Overridden to return this Builder type; the superclass does the work.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.android.tools.idea.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared empty reply; getDefaultInstance, newBuilder and the merge shortcut use it.
     */
    private static final profiler.proto.InternalEnergy.EmptyEnergyReply DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new profiler.proto.InternalEnergy.EmptyEnergyReply();
    }

    public static profiler.proto.InternalEnergy.EmptyEnergyReply getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses into a new Builder and returns buildPartial without an initialization check.
     */
    private static final com.android.tools.idea.protobuf.Parser<EmptyEnergyReply>
        PARSER = new com.android.tools.idea.protobuf.AbstractParser<EmptyEnergyReply>() {
      @java.lang.Override
      public EmptyEnergyReply parsePartialFrom(
          com.android.tools.idea.protobuf.CodedInputStream input,
          com.android.tools.idea.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.android.tools.idea.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          // Any unknown fields in the input are kept, so non-empty input still yields a reply that
          // writes those bytes back.
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.android.tools.idea.protobuf.InvalidProtocolBufferException e) {
          // Attaches what was read before the failure.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.android.tools.idea.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Other stream errors are wrapped as a protocol error with the partial reply.
          throw new com.android.tools.idea.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    public static com.android.tools.idea.protobuf.Parser<EmptyEnergyReply> parser() {
      // Shared parser, the same object getParserForType returns.
      return PARSER;
    }

    @java.lang.Override
    public com.android.tools.idea.protobuf.Parser<EmptyEnergyReply> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public profiler.proto.InternalEnergy.EmptyEnergyReply getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Assigned once in the static block below; the request's getDescriptor and Builder read it.
   */
  private static final com.android.tools.idea.protobuf.Descriptors.Descriptor
    internal_static_profiler_proto_AddEnergyEventRequest_descriptor;
  /**
   * Built from the descriptor above with the accessor names listed in the static block.
   */
  private static final
    com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_profiler_proto_AddEnergyEventRequest_fieldAccessorTable;
  private static final com.android.tools.idea.protobuf.Descriptors.Descriptor
    internal_static_profiler_proto_EmptyEnergyReply_descriptor;
  private static final
    com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_profiler_proto_EmptyEnergyReply_fieldAccessorTable;

  public static com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor assigned in the static block; callers see it only after the
    // outer class has been initialized.
    return descriptor;
  }
  private static  com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor; it is parsed by the protobuf runtime and is not read anywhere
    // else in this code.
    java.lang.String[] descriptorData = {
      "\n\025internal_energy.proto\022\016profiler.proto\032\014c" +
      "ommon.proto\"W\n\025AddEnergyEventRequest\022+\n\014e" +
      "nergy_event\030\001 \001(\0132\025.profiler.proto.Event\022" +
      "\021\n\tcallstack\030\002 \001(\t\"\022\n\020EmptyEnergyReply2t" +
      "\n\025InternalEnergyService\022[\n\016AddEnergyEvent" +
      "\022%.profiler.proto.AddEnergyEventRequest\032" +
      " .profiler.proto.EmptyEnergyReply\"\000b\006proto3"
    };
    // The Common file descriptor is passed as a dependency so the Event type referenced by the
    // request can be resolved.
    descriptor = com.android.tools.idea.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.android.tools.idea.protobuf.Descriptors.FileDescriptor[] {
          com.android.tools.profiler.proto.Common.getDescriptor(),
        });
    // Index 0 must be the request type; reordering the message types in the serialized data would
    // bind this descriptor to the wrong message.
    internal_static_profiler_proto_AddEnergyEventRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are turned into accessor method names by reflection, so EnergyEvent pairs with
    // getEnergyEvent and hasEnergyEvent, and Callstack with getCallstack.
    internal_static_profiler_proto_AddEnergyEventRequest_fieldAccessorTable = new
      com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_profiler_proto_AddEnergyEventRequest_descriptor,
        new java.lang.String[] { "EnergyEvent", "Callstack", });
    // Index 1 is taken as the reply type, following the same ordering rule as index 0.
    internal_static_profiler_proto_EmptyEnergyReply_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // The empty name array matches a message with no declared fields.
    internal_static_profiler_proto_EmptyEnergyReply_fieldAccessorTable = new
      com.android.tools.idea.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_profiler_proto_EmptyEnergyReply_descriptor,
        new java.lang.String[] { });
    com.android.tools.profiler.proto.Common.getDescriptor();
  }

}
