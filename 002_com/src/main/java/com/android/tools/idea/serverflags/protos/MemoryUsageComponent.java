package com.android.tools.idea.serverflags.protos;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * Contains memory monitoring configuration.
 * NEXT TAG - 7
 * </pre>
 *
 * Protobuf type {@code MemoryUsageComponent}
 */
public final  class MemoryUsageComponent extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:MemoryUsageComponent)
        MemoryUsageComponentOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MemoryUsageComponent.newBuilder() to construct.
  private MemoryUsageComponent(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private MemoryUsageComponent() {
    // Defaults are an empty label and shared empty lists. With no presence bit set, nothing is
    // serialized.
    label_ = "";
    packageNames_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    classNames_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    trackedFqns_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    customClassLoaders_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
          UnusedPrivateParameter unused) {
    return new MemoryUsageComponent();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  public static final com.google.protobuf.Descriptors.Descriptor
  getDescriptor() {
    return MemoryUsageReportConfigurationOuterClass.internal_static_MemoryUsageComponent_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return MemoryUsageReportConfigurationOuterClass.internal_static_MemoryUsageComponent_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    MemoryUsageComponent.class, Builder.class);
  }

  private int bitField0_;
  public static final int LABEL_FIELD_NUMBER = 1;
  /**
   * Volatile because getLabel() and getLabelBytes() swap the stored representation lazily,
   * possibly from several threads, on an otherwise immutable message.
   */
  private volatile Object label_;
  /**
   * <pre>
   * Label for the configuration.
   * </pre>
   *
   * <code>string label = 1;</code>
   * @return Whether the label field is set.
   */
  @Override
  public boolean hasLabel() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Label for the configuration.
   * </pre>
   *
   * <code>string label = 1;</code>
   * @return The label.
   */
  @Override
  public String getLabel() {
    // label_ holds either a String or a ByteString. The decoded String replaces the bytes only
    // when they are valid UTF-8. Otherwise the original bytes are kept, so serializing returns
    // exactly what was parsed, and every call decodes again.
    Object ref = label_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        label_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * Label for the configuration.
   * </pre>
   *
   * <code>string label = 1;</code>
   * @return The bytes for label.
   */
  @Override
  public com.google.protobuf.ByteString
  getLabelBytes() {
    // Caches the UTF-8 encoding in place of the String, so repeated serialization does not
    // re-encode. getLabel() then decodes and caches the String again.
    Object ref = label_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
              com.google.protobuf.ByteString.copyFromUtf8(
                      (String) ref);
      label_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int PACKAGE_NAMES_FIELD_NUMBER = 2;
  private com.google.protobuf.LazyStringList packageNames_;
  /**
   * <pre>
   * Package names of memory component(s) to track.
   * </pre>
   *
   * <code>repeated string package_names = 2;</code>
   * @return A list containing the packageNames.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
  getPackageNamesList() {
    return packageNames_;
  }
  /**
   * <pre>
   * Package names of memory component(s) to track.
   * </pre>
   *
   * <code>repeated string package_names = 2;</code>
   * @return The count of packageNames.
   */
  @Override
  public int getPackageNamesCount() {
    return packageNames_.size();
  }
  /**
   * <pre>
   * Package names of memory component(s) to track.
   * </pre>
   *
   * <code>repeated string package_names = 2;</code>
   * @param index The index of the element to return.
   * @return The packageNames at the given index.
   */
  @Override
  public String getPackageNames(int index) {
    return packageNames_.get(index);
  }
  /**
   * <pre>
   * Package names of memory component(s) to track.
   * </pre>
   *
   * <code>repeated string package_names = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the packageNames at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
  getPackageNamesBytes(int index) {
    return packageNames_.getByteString(index);
  }

  public static final int CLASS_NAMES_FIELD_NUMBER = 3;
  private com.google.protobuf.LazyStringList classNames_;
  /**
   * <pre>
   * Memory usage component names to track.
   * </pre>
   *
   * <code>repeated string class_names = 3;</code>
   * @return A list containing the classNames.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
  getClassNamesList() {
    return classNames_;
  }
  /**
   * <pre>
   * Memory usage component names to track.
   * </pre>
   *
   * <code>repeated string class_names = 3;</code>
   * @return The count of classNames.
   */
  @Override
  public int getClassNamesCount() {
    return classNames_.size();
  }
  /**
   * <pre>
   * Memory usage component names to track.
   * </pre>
   *
   * <code>repeated string class_names = 3;</code>
   * @param index The index of the element to return.
   * @return The classNames at the given index.
   */
  @Override
  public String getClassNames(int index) {
    return classNames_.get(index);
  }
  /**
   * <pre>
   * Memory usage component names to track.
   * </pre>
   *
   * <code>repeated string class_names = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the classNames at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
  getClassNamesBytes(int index) {
    return classNames_.getByteString(index);
  }

  public static final int EXTENDED_REPORT_THRESHOLD_BYTES_FIELD_NUMBER = 4;
  private long extendedReportThresholdBytes_;
  /**
   * <pre>
   * Threshold usage in bytes for extended report.
   * </pre>
   *
   * <code>int64 extended_report_threshold_bytes = 4;</code>
   * @return Whether the extendedReportThresholdBytes field is set.
   */
  @Override
  public boolean hasExtendedReportThresholdBytes() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * Threshold usage in bytes for extended report.
   * </pre>
   *
   * <code>int64 extended_report_threshold_bytes = 4;</code>
   * @return The extendedReportThresholdBytes.
   */
  @Override
  public long getExtendedReportThresholdBytes() {
    return extendedReportThresholdBytes_;
  }

  public static final int TRACKED_FQNS_FIELD_NUMBER = 5;
  private com.google.protobuf.LazyStringList trackedFqns_;
  /**
   * <code>repeated string tracked_fqns = 5;</code>
   * @return A list containing the trackedFqns.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
  getTrackedFqnsList() {
    return trackedFqns_;
  }
  /**
   * <code>repeated string tracked_fqns = 5;</code>
   * @return The count of trackedFqns.
   */
  @Override
  public int getTrackedFqnsCount() {
    return trackedFqns_.size();
  }
  /**
   * <code>repeated string tracked_fqns = 5;</code>
   * @param index The index of the element to return.
   * @return The trackedFqns at the given index.
   */
  @Override
  public String getTrackedFqns(int index) {
    return trackedFqns_.get(index);
  }
  /**
   * <code>repeated string tracked_fqns = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the trackedFqns at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
  getTrackedFqnsBytes(int index) {
    return trackedFqns_.getByteString(index);
  }

  public static final int CUSTOM_CLASS_LOADERS_FIELD_NUMBER = 6;
  private com.google.protobuf.LazyStringList customClassLoaders_;
  /**
   * <code>repeated string custom_class_loaders = 6;</code>
   * @return A list containing the customClassLoaders.
   */
  @Override
  public com.google.protobuf.ProtocolStringList
  getCustomClassLoadersList() {
    return customClassLoaders_;
  }
  /**
   * <code>repeated string custom_class_loaders = 6;</code>
   * @return The count of customClassLoaders.
   */
  @Override
  public int getCustomClassLoadersCount() {
    return customClassLoaders_.size();
  }
  /**
   * <code>repeated string custom_class_loaders = 6;</code>
   * @param index The index of the element to return.
   * @return The customClassLoaders at the given index.
   */
  @Override
  public String getCustomClassLoaders(int index) {
    return customClassLoaders_.get(index);
  }
  /**
   * <code>repeated string custom_class_loaders = 6;</code>
   * @param index The index of the value to return.
   * @return The bytes of the customClassLoaders at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
  getCustomClassLoadersBytes(int index) {
    return customClassLoaders_.getByteString(index);
  }

  /**
   * -1 means unknown, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This type has no required fields, so the check always ends with true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
          throws IOException {
    // Fields are written in field-number order, each only when present or non-empty. writeString
    // accepts label_ and raw list elements as either String or ByteString. Unknown fields go last.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, label_);
    }
    for (int i = 0; i < packageNames_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, packageNames_.getRaw(i));
    }
    for (int i = 0; i < classNames_.size(); i++) {
      GeneratedMessageV3.writeString(output, 3, classNames_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(4, extendedReportThresholdBytes_);
    }
    for (int i = 0; i < trackedFqns_.size(); i++) {
      GeneratedMessageV3.writeString(output, 5, trackedFqns_.getRaw(i));
    }
    for (int i = 0; i < customClassLoaders_.size(); i++) {
      GeneratedMessageV3.writeString(output, 6, customClassLoaders_.getRaw(i));
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. The message is immutable, so the first result is cached and
    // reused by later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Label is counted only when its presence bit is set, matching writeTo. A label explicitly set
    // to "" is still written.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, label_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < packageNames_.size(); i++) {
        dataSize += computeStringSizeNoTag(packageNames_.getRaw(i));
      }
      size += dataSize;
      // Each element of field 2 has a one-byte tag (18), so one byte per element is added on top
      // of the length-prefixed data. Example: package names "a" and "bc" give dataSize (1 + 1) +
      // (1 + 2) = 5, plus 2 tag bytes, for 7 in total. Field numbers above 15 would need two-byte
      // tags.
      size += 1 * getPackageNamesList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < classNames_.size(); i++) {
        dataSize += computeStringSizeNoTag(classNames_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getClassNamesList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // The int64 is written as a varint. The value 1000 takes 2 bytes plus 1 tag byte, 3 in all;
      // any negative value takes 10 bytes plus the tag, 11 in all.
      size += CodedOutputStream.computeInt64Size(4, extendedReportThresholdBytes_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < trackedFqns_.size(); i++) {
        dataSize += computeStringSizeNoTag(trackedFqns_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getTrackedFqnsList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < customClassLoaders_.size(); i++) {
        dataSize += computeStringSizeNoTag(customClassLoaders_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getCustomClassLoadersList().size();
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MemoryUsageComponent)) {
      // Objects of other types fall back to the superclass comparison.
      return super.equals(obj);
    }
    MemoryUsageComponent other = (MemoryUsageComponent) obj;

    // Presence is compared before value, so an unset label and a label set to "" are not equal.
    // Likewise, an unset threshold differs from a threshold set to 0.
    if (hasLabel() != other.hasLabel()) return false;
    if (hasLabel()) {
      if (!getLabel()
              .equals(other.getLabel())) return false;
    }
    if (!getPackageNamesList()
            .equals(other.getPackageNamesList())) return false;
    if (!getClassNamesList()
            .equals(other.getClassNamesList())) return false;
    if (hasExtendedReportThresholdBytes() != other.hasExtendedReportThresholdBytes()) return false;
    if (hasExtendedReportThresholdBytes()) {
      if (getExtendedReportThresholdBytes()
              != other.getExtendedReportThresholdBytes()) return false;
    }
    if (!getTrackedFqnsList()
            .equals(other.getTrackedFqnsList())) return false;
    if (!getCustomClassLoadersList()
            .equals(other.getCustomClassLoadersList())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed. A hash that really is 0 is recomputed on every call,
    // with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps messages of different types with identical field values
    // apart.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasLabel()) {
      hash = (37 * hash) + LABEL_FIELD_NUMBER;
      hash = (53 * hash) + getLabel().hashCode();
    }
    // Repeated fields add to the hash only when non-empty, and singular fields only when present.
    // This matches equals, so equal messages hash the same.
    if (getPackageNamesCount() > 0) {
      hash = (37 * hash) + PACKAGE_NAMES_FIELD_NUMBER;
      hash = (53 * hash) + getPackageNamesList().hashCode();
    }
    if (getClassNamesCount() > 0) {
      hash = (37 * hash) + CLASS_NAMES_FIELD_NUMBER;
      hash = (53 * hash) + getClassNamesList().hashCode();
    }
    if (hasExtendedReportThresholdBytes()) {
      hash = (37 * hash) + EXTENDED_REPORT_THRESHOLD_BYTES_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
              getExtendedReportThresholdBytes());
    }
    if (getTrackedFqnsCount() > 0) {
      hash = (37 * hash) + TRACKED_FQNS_FIELD_NUMBER;
      hash = (53 * hash) + getTrackedFqnsList().hashCode();
    }
    if (getCustomClassLoadersCount() > 0) {
      hash = (37 * hash) + CUSTOM_CLASS_LOADERS_FIELD_NUMBER;
      hash = (53 * hash) + getCustomClassLoadersList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MemoryUsageComponent parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MemoryUsageComponent parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MemoryUsageComponent parseFrom(
          com.google.protobuf.ByteString data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MemoryUsageComponent parseFrom(
          com.google.protobuf.ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MemoryUsageComponent parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MemoryUsageComponent parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MemoryUsageComponent parseFrom(InputStream input)
          throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MemoryUsageComponent parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MemoryUsageComponent parseDelimitedFrom(InputStream input)
          throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MemoryUsageComponent parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MemoryUsageComponent parseFrom(
          CodedInputStream input)
          throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MemoryUsageComponent parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance has nothing to copy, so toBuilder() returns a fresh builder instead of
    // merging an empty message.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MemoryUsageComponent prototype) {
    // prototype's fields are merged into an empty builder. Its lists are shared until the builder
    // mutates them.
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
   * <pre>
   * Contains memory monitoring configuration.
   * NEXT TAG - 7
   * </pre>
   *
   * Protobuf type {@code MemoryUsageComponent}
   */
  public static final  class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:MemoryUsageComponent)
          MemoryUsageComponentOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
      return MemoryUsageReportConfigurationOuterClass.internal_static_MemoryUsageComponent_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return MemoryUsageReportConfigurationOuterClass.internal_static_MemoryUsageComponent_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                      MemoryUsageComponent.class, Builder.class);
    }

    // Construct using MemoryUsageComponent.newBuilder()
    private Builder() {

    }

    private Builder(
            BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      label_ = "";
      // Clearing every bit drops both presence and list ownership, so the EMPTY lists assigned
      // here are never mutated in place.
      bitField0_ = (bitField0_ & ~0x00000001);
      packageNames_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);
      classNames_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      extendedReportThresholdBytes_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000008);
      trackedFqns_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000010);
      customClassLoaders_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
    getDescriptorForType() {
      return MemoryUsageReportConfigurationOuterClass.internal_static_MemoryUsageComponent_descriptor;
    }

    @Override
    public MemoryUsageComponent getDefaultInstanceForType() {
      return MemoryUsageComponent.getDefaultInstance();
    }

    @Override
    public MemoryUsageComponent build() {
      MemoryUsageComponent result = buildPartial();
      // Never throws for this type, since isInitialized() always returns true.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Builder and message number their presence bits differently. In the builder, 0x1 marks label
     * and 0x8 marks extendedReportThresholdBytes. Bits 0x2, 0x4, 0x10 and 0x20 mark that the
     * builder owns a private, mutable copy of packageNames_, classNames_, trackedFqns_ and
     * customClassLoaders_. The message keeps only two bits: 0x1 for label and 0x2 for the
     * threshold. This method translates one layout into the other.
     */
    @Override
    public MemoryUsageComponent buildPartial() {
      MemoryUsageComponent result = new MemoryUsageComponent(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      result.label_ = label_;
      // The list goes to the message as an unmodifiable view, and the ownership bit is cleared.
      // The next builder edit therefore copies the list first and cannot change the message
      // already built. Building twice without edits shares the same list.
      if (((bitField0_ & 0x00000002) != 0)) {
        packageNames_ = packageNames_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.packageNames_ = packageNames_;
      if (((bitField0_ & 0x00000004) != 0)) {
        classNames_ = classNames_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.classNames_ = classNames_;
      // Builder bit 0x8 becomes message bit 0x2. Copying the builder bits unchanged would make
      // hasExtendedReportThresholdBytes() on the message read the wrong bit.
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.extendedReportThresholdBytes_ = extendedReportThresholdBytes_;
        to_bitField0_ |= 0x00000002;
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        trackedFqns_ = trackedFqns_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000010);
      }
      result.trackedFqns_ = trackedFqns_;
      if (((bitField0_ & 0x00000020) != 0)) {
        customClassLoaders_ = customClassLoaders_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000020);
      }
      result.customClassLoaders_ = customClassLoaders_;
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
            com.google.protobuf.Descriptors.FieldDescriptor field,
            Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
            com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
            com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
            com.google.protobuf.Descriptors.FieldDescriptor field,
            int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
            com.google.protobuf.Descriptors.FieldDescriptor field,
            Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Same-type messages take the field-by-field path below. Any other message goes through the
      // superclass's descriptor-based merge.
      if (other instanceof MemoryUsageComponent) {
        return mergeFrom((MemoryUsageComponent)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MemoryUsageComponent other) {
      // Merging the default instance changes nothing, so it returns early without calling
      // onChanged().
      if (other == MemoryUsageComponent.getDefaultInstance()) return this;
      // Singular fields overwrite only when set in other. An unset label or threshold in other
      // leaves this builder's value alone, but a label set to the empty string still overwrites.
      if (other.hasLabel()) {
        bitField0_ |= 0x00000001;
        label_ = other.label_;
        onChanged();
      }
      if (!other.packageNames_.isEmpty()) {
        // When this builder holds no package names, the other message's list is shared instead of
        // copied, and the ownership bit is cleared so a later mutation copies it. Otherwise the
        // entries are appended, so merging keeps duplicates and order, with this builder's entries
        // first.
        if (packageNames_.isEmpty()) {
          packageNames_ = other.packageNames_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensurePackageNamesIsMutable();
          packageNames_.addAll(other.packageNames_);
        }
        onChanged();
      }
      if (!other.classNames_.isEmpty()) {
        if (classNames_.isEmpty()) {
          classNames_ = other.classNames_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureClassNamesIsMutable();
          classNames_.addAll(other.classNames_);
        }
        onChanged();
      }
      if (other.hasExtendedReportThresholdBytes()) {
        setExtendedReportThresholdBytes(other.getExtendedReportThresholdBytes());
      }
      if (!other.trackedFqns_.isEmpty()) {
        if (trackedFqns_.isEmpty()) {
          trackedFqns_ = other.trackedFqns_;
          bitField0_ = (bitField0_ & ~0x00000010);
        } else {
          ensureTrackedFqnsIsMutable();
          trackedFqns_.addAll(other.trackedFqns_);
        }
        onChanged();
      }
      if (!other.customClassLoaders_.isEmpty()) {
        if (customClassLoaders_.isEmpty()) {
          customClassLoaders_ = other.customClassLoaders_;
          bitField0_ = (bitField0_ & ~0x00000020);
        } else {
          ensureCustomClassLoadersIsMutable();
          customClassLoaders_.addAll(other.customClassLoaders_);
        }
        onChanged();
      }
      this.mergeUnknownFields(other.getUnknownFields());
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
      // A null registry is rejected up front rather than at the first unknown field.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the input has ended.
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). The label is stored as raw bytes
            // and decoded only when getLabel() is called, so invalid UTF-8 is not rejected here.
            case 10: {
              label_ = input.readBytes();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            // Tags 18, 26, 42 and 50 are fields 2, 3, 5 and 6 with wire type 2. Each occurrence
            // appends one element, so repeated tags accumulate rather than replace.
            case 18: {
              com.google.protobuf.ByteString bs = input.readBytes();
              ensurePackageNamesIsMutable();
              packageNames_.add(bs);
              break;
            } // case 18
            case 26: {
              com.google.protobuf.ByteString bs = input.readBytes();
              ensureClassNamesIsMutable();
              classNames_.add(bs);
              break;
            } // case 26
            // Tag 32 is field 4 with wire type 0 (varint). A later occurrence replaces an earlier
            // one.
            case 32: {
              extendedReportThresholdBytes_ = input.readInt64();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 42: {
              com.google.protobuf.ByteString bs = input.readBytes();
              ensureTrackedFqnsIsMutable();
              trackedFqns_.add(bs);
              break;
            } // case 42
            case 50: {
              com.google.protobuf.ByteString bs = input.readBytes();
              ensureCustomClassLoadersIsMutable();
              customClassLoaders_.add(bs);
              break;
            } // case 50
            // Unknown tags are kept in the unknown field set and written back by writeTo, so
            // fields this class does not know survive a round trip. parseUnknownField returns
            // false only for an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        throw e.unwrapIOException();
      } finally {
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private Object label_ = "";
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @return Whether the label field is set.
     */
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @return The label.
     */
    public String getLabel() {
      // Same lazy decoding as in the message: valid UTF-8 is cached as a String, and invalid bytes
      // stay as they are.
      Object ref = label_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
                (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          label_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @return The bytes for label.
     */
    public com.google.protobuf.ByteString
    getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b =
                com.google.protobuf.ByteString.copyFromUtf8(
                        (String) ref);
        label_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @param value The label to set.
     * @return This builder for chaining.
     */
    public Builder setLabel(
            String value) {
      // Null is rejected; clearLabel() is the way to unset the label.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      label_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearLabel() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Resets to the default instance's label, the empty string, with the presence bit cleared so
      // hasLabel() reports false.
      label_ = getDefaultInstance().getLabel();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Label for the configuration.
     * </pre>
     *
     * <code>string label = 1;</code>
     * @param value The bytes for label to set.
     * @return This builder for chaining.
     */
    public Builder setLabelBytes(
            com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      label_ = value;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringList packageNames_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write guard. Without the ownership bit, the list may be the shared EMPTY instance, a
     * view handed to a built message, or another message's list taken over in mergeFrom. It must
     * be copied before any add or set.
     */
    private void ensurePackageNamesIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        packageNames_ = new com.google.protobuf.LazyStringArrayList(packageNames_);
        bitField0_ |= 0x00000002;
      }
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @return A list containing the packageNames.
     */
    public com.google.protobuf.ProtocolStringList
    getPackageNamesList() {
      // Returns a read-only view, so callers cannot change the list without going through
      // ensurePackageNamesIsMutable() and onChanged().
      return packageNames_.getUnmodifiableView();
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @return The count of packageNames.
     */
    public int getPackageNamesCount() {
      return packageNames_.size();
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param index The index of the element to return.
     * @return The packageNames at the given index.
     */
    public String getPackageNames(int index) {
      return packageNames_.get(index);
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param index The index of the value to return.
     * @return The bytes of the packageNames at the given index.
     */
    public com.google.protobuf.ByteString
    getPackageNamesBytes(int index) {
      return packageNames_.getByteString(index);
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param index The index to set the value at.
     * @param value The packageNames to set.
     * @return This builder for chaining.
     */
    public Builder setPackageNames(
            int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensurePackageNamesIsMutable();
      packageNames_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param value The packageNames to add.
     * @return This builder for chaining.
     */
    public Builder addPackageNames(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensurePackageNamesIsMutable();
      packageNames_.add(value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param values The packageNames to add.
     * @return This builder for chaining.
     */
    public Builder addAllPackageNames(
            Iterable<String> values) {
      ensurePackageNamesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, packageNames_);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearPackageNames() {
      // Assigning EMPTY rather than clearing in place leaves any list shared with a built message
      // untouched.
      packageNames_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000002);;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Package names of memory component(s) to track.
     * </pre>
     *
     * <code>repeated string package_names = 2;</code>
     * @param value The bytes of the packageNames to add.
     * @return This builder for chaining.
     */
    public Builder addPackageNamesBytes(
            com.google.protobuf.ByteString value) {
      // Bytes are stored without UTF-8 validation; getPackageNames(index) decodes them on access.
      if (value == null) {
        throw new NullPointerException();
      }
      ensurePackageNamesIsMutable();
      packageNames_.add(value);
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringList classNames_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    private void ensureClassNamesIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        classNames_ = new com.google.protobuf.LazyStringArrayList(classNames_);
        bitField0_ |= 0x00000004;
      }
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @return A list containing the classNames.
     */
    public com.google.protobuf.ProtocolStringList
    getClassNamesList() {
      return classNames_.getUnmodifiableView();
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @return The count of classNames.
     */
    public int getClassNamesCount() {
      return classNames_.size();
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param index The index of the element to return.
     * @return The classNames at the given index.
     */
    public String getClassNames(int index) {
      return classNames_.get(index);
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the classNames at the given index.
     */
    public com.google.protobuf.ByteString
    getClassNamesBytes(int index) {
      return classNames_.getByteString(index);
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param index The index to set the value at.
     * @param value The classNames to set.
     * @return This builder for chaining.
     */
    public Builder setClassNames(
            int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureClassNamesIsMutable();
      classNames_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param value The classNames to add.
     * @return This builder for chaining.
     */
    public Builder addClassNames(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureClassNamesIsMutable();
      classNames_.add(value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param values The classNames to add.
     * @return This builder for chaining.
     */
    public Builder addAllClassNames(
            Iterable<String> values) {
      ensureClassNamesIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, classNames_);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearClassNames() {
      classNames_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Memory usage component names to track.
     * </pre>
     *
     * <code>repeated string class_names = 3;</code>
     * @param value The bytes of the classNames to add.
     * @return This builder for chaining.
     */
    public Builder addClassNamesBytes(
            com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureClassNamesIsMutable();
      classNames_.add(value);
      onChanged();
      return this;
    }

    private long extendedReportThresholdBytes_ ;
    /**
     * <pre>
     * Threshold usage in bytes for extended report.
     * </pre>
     *
     * <code>int64 extended_report_threshold_bytes = 4;</code>
     * @return Whether the extendedReportThresholdBytes field is set.
     */
    @Override
    public boolean hasExtendedReportThresholdBytes() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * Threshold usage in bytes for extended report.
     * </pre>
     *
     * <code>int64 extended_report_threshold_bytes = 4;</code>
     * @return The extendedReportThresholdBytes.
     */
    @Override
    public long getExtendedReportThresholdBytes() {
      return extendedReportThresholdBytes_;
    }
    /**
     * <pre>
     * Threshold usage in bytes for extended report.
     * </pre>
     *
     * <code>int64 extended_report_threshold_bytes = 4;</code>
     * @param value The extendedReportThresholdBytes to set.
     * @return This builder for chaining.
     */
    public Builder setExtendedReportThresholdBytes(long value) {

      // Any long, including 0 or a negative value, marks the field as set.
      extendedReportThresholdBytes_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Threshold usage in bytes for extended report.
     * </pre>
     *
     * <code>int64 extended_report_threshold_bytes = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearExtendedReportThresholdBytes() {
      // Clearing resets both presence and value, so the field is left out of the output.
      bitField0_ = (bitField0_ & ~0x00000008);
      extendedReportThresholdBytes_ = 0L;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringList trackedFqns_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    private void ensureTrackedFqnsIsMutable() {
      if (!((bitField0_ & 0x00000010) != 0)) {
        trackedFqns_ = new com.google.protobuf.LazyStringArrayList(trackedFqns_);
        bitField0_ |= 0x00000010;
      }
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @return A list containing the trackedFqns.
     */
    public com.google.protobuf.ProtocolStringList
    getTrackedFqnsList() {
      return trackedFqns_.getUnmodifiableView();
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @return The count of trackedFqns.
     */
    public int getTrackedFqnsCount() {
      return trackedFqns_.size();
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param index The index of the element to return.
     * @return The trackedFqns at the given index.
     */
    public String getTrackedFqns(int index) {
      return trackedFqns_.get(index);
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the trackedFqns at the given index.
     */
    public com.google.protobuf.ByteString
    getTrackedFqnsBytes(int index) {
      return trackedFqns_.getByteString(index);
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param index The index to set the value at.
     * @param value The trackedFqns to set.
     * @return This builder for chaining.
     */
    public Builder setTrackedFqns(
            int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTrackedFqnsIsMutable();
      trackedFqns_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param value The trackedFqns to add.
     * @return This builder for chaining.
     */
    public Builder addTrackedFqns(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTrackedFqnsIsMutable();
      trackedFqns_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param values The trackedFqns to add.
     * @return This builder for chaining.
     */
    public Builder addAllTrackedFqns(
            Iterable<String> values) {
      ensureTrackedFqnsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, trackedFqns_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearTrackedFqns() {
      trackedFqns_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000010);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string tracked_fqns = 5;</code>
     * @param value The bytes of the trackedFqns to add.
     * @return This builder for chaining.
     */
    public Builder addTrackedFqnsBytes(
            com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTrackedFqnsIsMutable();
      trackedFqns_.add(value);
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringList customClassLoaders_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    private void ensureCustomClassLoadersIsMutable() {
      if (!((bitField0_ & 0x00000020) != 0)) {
        customClassLoaders_ = new com.google.protobuf.LazyStringArrayList(customClassLoaders_);
        bitField0_ |= 0x00000020;
      }
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @return A list containing the customClassLoaders.
     */
    public com.google.protobuf.ProtocolStringList
    getCustomClassLoadersList() {
      return customClassLoaders_.getUnmodifiableView();
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @return The count of customClassLoaders.
     */
    public int getCustomClassLoadersCount() {
      return customClassLoaders_.size();
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param index The index of the element to return.
     * @return The customClassLoaders at the given index.
     */
    public String getCustomClassLoaders(int index) {
      return customClassLoaders_.get(index);
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param index The index of the value to return.
     * @return The bytes of the customClassLoaders at the given index.
     */
    public com.google.protobuf.ByteString
    getCustomClassLoadersBytes(int index) {
      return customClassLoaders_.getByteString(index);
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param index The index to set the value at.
     * @param value The customClassLoaders to set.
     * @return This builder for chaining.
     */
    public Builder setCustomClassLoaders(
            int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCustomClassLoadersIsMutable();
      customClassLoaders_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param value The customClassLoaders to add.
     * @return This builder for chaining.
     */
    public Builder addCustomClassLoaders(
            String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCustomClassLoadersIsMutable();
      customClassLoaders_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param values The customClassLoaders to add.
     * @return This builder for chaining.
     */
    public Builder addAllCustomClassLoaders(
            Iterable<String> values) {
      ensureCustomClassLoadersIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, customClassLoaders_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearCustomClassLoaders() {
      customClassLoaders_ =
              com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000020);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string custom_class_loaders = 6;</code>
     * @param value The bytes of the customClassLoaders to add.
     * @return This builder for chaining.
     */
    public Builder addCustomClassLoadersBytes(
            com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureCustomClassLoadersIsMutable();
      customClassLoaders_.add(value);
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:MemoryUsageComponent)
  }

  // @@protoc_insertion_point(class_scope:MemoryUsageComponent)
  private static final MemoryUsageComponent DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor: empty label, all lists EMPTY, no presence bits set.
    DEFAULT_INSTANCE = new MemoryUsageComponent();
  }

  public static MemoryUsageComponent getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<MemoryUsageComponent>
          PARSER = new AbstractParser<MemoryUsageComponent>() {
    @Override
    public MemoryUsageComponent parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      // A failed parse carries the fields read so far as the unfinished message, built with
      // buildPartial().
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial() skips the initialization check. This type has no required fields, so the
      // result is complete.
      return builder.buildPartial();
    }
  };

  public static Parser<MemoryUsageComponent> parser() {
    return PARSER;
  }

  @Override
  public Parser<MemoryUsageComponent> getParserForType() {
    return PARSER;
  }

  @Override
  public MemoryUsageComponent getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
