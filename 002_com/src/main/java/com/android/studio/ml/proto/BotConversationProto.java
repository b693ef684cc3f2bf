/*
 * Builds the protobuf file descriptor for a bot conversation schema from an embedded serialized
 * form, once per class load, and keeps a handle for each nested message type. The static block
 * first parses the descriptor text into a FileDescriptor. It then walks that descriptor by
 * position to fetch the top-level BotHistoryEntry descriptor and its nested descriptors. Each
 * descriptor is paired with a reflection FieldAccessorTable keyed by camel-case field and oneof
 * names. That state lives in static final fields readable within the package, and getDescriptor
 * exposes the parsed file to any caller.
 */
package com.android.studio.ml.proto;

/**
 * Holds only static members, so there is one descriptor and one set of accessor tables per loaded
 * class rather than per object.
 */
public final class BotConversationProto {
  /**
   * The private constructor blocks instantiation; nothing here reads instance state, so an
   * instance would carry nothing.
   */
  private BotConversationProto() {}
  /**
   * Leaves the registry unchanged: the body is empty, so any argument, null included, has no
   * effect and raises nothing.
   */
  public static void registerAllExtensions(
      aida.com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * An ExtensionRegistry is also an ExtensionRegistryLite in the protobuf library, so this
   * overload can pass the same object to the lite one.
   */
  public static void registerAllExtensions(
      aida.com.google.protobuf.ExtensionRegistry registry) {
    // The explicit cast is what selects the lite overload; without it, overload resolution would
    // pick this same method and recurse until the stack overflows.
    registerAllExtensions(
        (aida.com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of BotHistoryEntry, taken as message type 0 of the parsed file; every other
   * descriptor below is reached through it or its nested types.
   */
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_descriptor;
  /**
   * Maps BotHistoryEntry's fields and oneofs to accessor methods by camel-case name; it is built
   * right after its descriptor and assigned exactly once in the static block.
   */
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_fieldAccessorTable;
  /**
   * Block's descriptor is the parent of nine nested message descriptors, indexed 0 through 8 in
   * the static block.
   */
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Topic_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Topic_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_NameSuggestions_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_NameSuggestions_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Dependency_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Dependency_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ActionsBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ActionsBlock_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_TextBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_TextBlock_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_fieldAccessorTable;
  /**
   * CodeFragment, TextRange and QualificationEntry sit one level deeper, under CodeBlock, so their
   * descriptors come from CodeBlock's nested types rather than from Block's.
   */
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_CodeFragment_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_CodeFragment_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_TextRange_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_TextRange_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_QualificationEntry_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_QualificationEntry_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_fieldAccessorTable;
  /**
   * ExtraDataEntry sits under ErrorBlock, and its accessor table lists only Key and Value.
   */
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_ExtraDataEntry_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_ExtraDataEntry_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CitationsBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CitationsBlock_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_BlockedCodeBlock_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_BlockedCodeBlock_fieldAccessorTable;
  /**
   * Attachment is BotHistoryEntry's second nested message, beside Block, and is the parent of the
   * Image descriptor below.
   */
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_fieldAccessorTable;
  static final aida.com.google.protobuf.Descriptors.Descriptor
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_Image_descriptor;
  static final 
    aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_Image_fieldAccessorTable;

  /**
   * Returns the descriptor parsed in the static block; class initialization completes before a
   * call from outside can return, so such callers never see null.
   */
  public static aida.com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once, at the top of the static block; the later lookups in that block go through
   * getDescriptor, so this assignment has to come before them.
   */
  private static  aida.com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor is split over concatenated string literals that form one
    // constant. The library turns each char back into a single byte before parsing, so every
    // escape must stay byte-exact, and a change to any byte breaks parsing.
    java.lang.String[] descriptorData = {
      "\n\023gemini_plugin.proto\022\030com.android.studio" +
      ".ml.v1\"\330 \n\017BotHistoryEntry\022A\n\004kind\030\001 \001(\016" +
      "23.com.android.studio.ml.v1.BotHistoryEn" +
      "try.EntryKind\022\021\n\004text\030\002 \001(\tH\000\210\001\001\022M\n\010lang" +
      "uage\030\003 \001(\01622.com.android.studio.ml.v1.Bo" +
      "tHistoryEntry.LanguageB\002\030\001H\001\210\001\001\022\025\n\010verif" +
      "ied\030\004 \001(\010H\002\210\001\001\022C\n\005block\030\005 \001(\0132/.com.andr" +
      "oid.studio.ml.v1.BotHistoryEntry.BlockH\003" +
      "\210\001\001\022\025\n\010mimeType\030\006 \001(\tH\004\210\001\001\022I\n\013attachmen" +
      "ts\030\007 \003(\01324.com.android.studio.ml.v1.BotH" +
      "istoryEntry.Attachment\032\257\031\n\005Block\022\021\n\004text" +
      "\030\001 \001(\tH\001\210\001\001\022U\n\ractions_block\030\002 \001(\0132<.co" +
      "m.android.studio.ml.v1.BotHistoryEntry.B" +
      "lock.ActionsBlockH\000\022O\n\ntext_block\030\003 \001(\0132" +
      "9.com.android.studio.ml.v1.BotHistoryEnt" +
      "ry.Block.TextBlockH\000\022O\n\ncode_block\030\004 \001(\013" +
      "29.com.android.studio.ml.v1.BotHistoryEn" +
      "try.Block.CodeBlockH\000\022Q\n\013error_block\030\005 \001" +
      "(\0132:.com.android.studio.ml.v1.BotHistory" +
      "Entry.Block.ErrorBlockH\000\022Y\n\017citations_bl" +
      "ock\030\006 \001(\0132>.com.android.studio.ml.v1.Bot" +
      "HistoryEntry.Block.CitationsBlockH\000\022^\n\022b" +
      "locked_code_block\030\007 \001(\0132@.com.android.st" +
      "udio.ml.v1.BotHistoryEntry.Block.Blocked" +
      "CodeBlockH\000\032\251\001\n\005Topic\022\022\n\005topic\030\001 \001(\tH\000\210\001" +
      "\001\022\020\n\003url\030\002 \001(\tH\001\210\001\001\022\020\n\010keywords\030\003 \003(\t\022\033" +
      "\n\016case_sensitive\030\004 \001(\010H\002\210\001\001\022\027\n\nwhole_wo" +
      "rd\030\005 \001(\010H\003\210\001\001B\010\n\006_topicB\006\n\004_urlB\021\n\017_case" +
      "_sensitiveB\r\n\013_whole_word\032U\n\017NameSuggest" +
      "ions\022\031\n\014current_name\030\001 \001(\tH\000\210\001\001\022\026\n\016propo" +
      "sed_names\030\002 \003(\tB\017\n\r_current_name\032P\n\nDep" +
      "endency\022\027\n\ncoordinate\030\001 \001(\tH\000\210\001\001\022\021\n\004type" +
      "\030\002 \001(\tH\001\210\001\001B\r\n\013_coordinateB\007\n\005_type\032\234\002\n\014A" +
      "ctionsBlock\022E\n\006topics\030\001 \003(\01325.com.androi" +
      "d.studio.ml.v1.BotHistoryEntry.Block.Top" +
      "ic\022P\n\014dependencies\030\002 \003(\0132:.com.android.s" +
      "tudio.ml.v1.BotHistoryEntry.Block.Depend" +
      "ency\022^\n\020name_suggestions\030\003 \001(\0132?.com.and" +
      "roid.studio.ml.v1.BotHistoryEntry.Block." +
      "NameSuggestionsH\000\210\001\001B\023\n\021_name_suggestion" +
      "s\032v\n\tTextBlock\022\025\n\010verified\030\001 \001(\010H\000\210\001\001\022E\n" +
      "\006topics\030\002 \003(\01325.com.android.studio.ml.v1" +
      ".BotHistoryEntry.Block.TopicB\013\n\t_verifie" +
      "d\032\264\013\n\tCodeBlock\022\032\n\rmodified_text\030\001 \001(\tH\000" +
      "\210\001\001\022M\n\010language\030\002 \001(\01622.com.android.stud" +
      "io.ml.v1.BotHistoryEntry.LanguageB\002\030\001H\001\210" +
      "\001\001\022^\n\016code_fragments\030\003 \003(\0132F.com.androi" +
      "d.studio.ml.v1.BotHistoryEntry.Block.Cod" +
      "eBlock.CodeFragment\022\016\n\006errors\030\004 \003(\t\022P\n\014d" +
      "ependencies\030\005 \003(\0132:.com.android.studio.m" +
      "l.v1.BotHistoryEntry.Block.Dependency\022d\n" +
      "\016qualifications\030\006 \003(\0132L.com.android.stud" +
      "io.ml.v1.BotHistoryEntry.Block.CodeBlock" +
      ".QualificationEntry\022Z\n\007actions\030\007 \003(\0162I.c" +
      "om.android.studio.ml.v1.BotHistoryEntry." +
      "Block.CodeBlock.CodeBlockAction\022\025\n\010mimeT" +
      "ype\030\010 \001(\tH\002\210\001\001\032\222\002\n\014CodeFragment\022M\n\010langu" +
      "age\030\001 \001(\01622.com.android.studio.ml.v1.Bot" +
      "HistoryEntry.LanguageB\002\030\001H\000\210\001\001\022]\n\004type\030\002" +
      " \001(\0162J.com.android.studio.ml.v1.BotHisto" +
      "ryEntry.Block.CodeBlock.CodeFragmentType" +
      "H\001\210\001\001\022\021\n\004text\030\003 \001(\tH\002\210\001\001\022\025\n\010mimeType\030\004 " +
      "\001(\tH\003\210\001\001B\013\n\t_languageB\007\n\005_typeB\007\n\005_textB" +
      "\013\n\t_mimeType\032_\n\tTextRange\022\031\n\014start_offs" +
      "et\030\001 \001(\005H\000\210\001\001\022\027\n\nend_offset\030\002 \001(\005H\001\210\001\001B\017" +
      "\n\r_start_offsetB\r\n\013_end_offset\032\237\001\n\022Quali" +
      "ficationEntry\022\\\n\ntext_range\030\001 \001(\0132C.com." +
      "android.studio.ml.v1.BotHistoryEntry.Blo" +
      "ck.CodeBlock.TextRangeH\000\210\001\001\022\022\n\005value\030\002 \001" +
      "(\tH\001\210\001\001B\r\n\013_text_rangeB\010\n\006_value\"w\n\020Code" +
      "FragmentType\022\"\n\036CODE_FRAGMENT_TYPE_UNSPE" +
      "CIFIED\020\000\022\013\n\007IMPORTS\020\001\022\t\n\005CLASS\020\002\022\017\n\013DECLA" +
      "RATION\020\003\022\t\n\005BLOCK\020\004\022\013\n\007COMMENT\020\005\"\343\001\n\017Cod" +
      "eBlockAction\022!\n\035CODE_BLOCK_ACTION_UNSPEC" +
      "IFIED\020\000\022\024\n\020INSERT_AT_CURSOR\020\001\022\014\n\010NEW_FIL" +
      "E\020\002\022\020\n\014SCRATCH_FILE\020\003\022\023\n\017INSERT_MANIFEST" +
      "\020\004\022\024\n\020INSERT_RESOURCES\020\005\022\024\n\020ADD_DEPENDEN" +
      "CIES\020\006\022\021\n\rDOCUMENT_CODE\020\007\022\020\n\014COMMENT_COD" +
      "E\020\010\022\021\n\rSIMPLIFY_CODE\020\tB\020\n\016_modified_textB" +
      "\013\n\t_languageB\013\n\t_mimeType\032\242\003\n\nErrorBloc" +
      "k\022W\n\004type\030\001 \001(\0162D.com.android.studio.ml." +
      "v1.BotHistoryEntry.Block.ErrorBlock.Erro" +
      "rTypeH\000\210\001\001\022\\\n\textraData\030\002 \003(\0132I.com.andr" +
      "oid.studio.ml.v1.BotHistoryEntry.Block.E" +
      "rrorBlock.ExtraDataEntry\0320\n\016ExtraDataEnt" +
      "ry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\241\001\n\t" +
      "ErrorType\022\013\n\007GENERIC\020\000\022\013\n\007NETWORK\020\001\022\023\n\017U" +
      "NAUTHENTICATED\020\002\022\032\n\026SERVER_SIDE_RATE_LIM" +
      "IT\020\003\022\032\n\026CLIENT_SIDE_RATE_LIMIT\020\004\022\r\n\tGEO_" +
      "BLOCK\020\005\022\021\n\rSLASH_COMMAND\020\006\022\013\n\007WARNING\020\007B" +
      "\007\n\005_type\032\036\n\016CitationsBlock\022\014\n\004urls\030\001 \003(\t" +
      "\032\022\n\020BlockedCodeBlockB\007\n\005blockB\007\n\005_text\032\253\001" +
      "\n\nAttachment\022K\n\005image\030\001 \001(\0132:.com.androi" +
      "d.studio.ml.v1.BotHistoryEntry.Attachmen" +
      "t.ImageH\000\022\017\n\002id\030\002 \001(\tH\001\210\001\001\032-\n\005Image\022\021\n\tr" +
      "aw_bytes\030\001 \001(\014\022\021\n\tmime_type\030\002 \001(\tB\t\n\007con" +
      "tentB\005\n\003_id\"\233\001\n\010Language\022\030\n\024LANGUAGE_UNSP" +
      "ECIFIED\020\000\022\n\n\006KOTLIN\020\001\022\010\n\004JAVA\020\002\022\007\n\003XML\020\003\022" +
      "\014\n\010MANIFEST\020\004\022\016\n\nGRADLE_KTS\020\005\022\n\n\006GRADLE" +
      "\020\006\022\010\n\004TOML\020\007\022\010\n\004JSON\020\010\022\010\n\004TEXT\020\t\022\005\n\001C\020\n\022\007" +
      "\n\003CPP\020\013\"\251\001\n\tEntryKind\022\032\n\026ENTRY_KIND_UNSP" +
      "ECIFIED\020\000\022\022\n\016END_OF_MESSAGE\020\001\022\n\n\006PROMPT\020" +
      "\002\022\016\n\nCODE_CHUNK\020\003\022\022\n\016MARKDOWN_CHUNK\020\004\022\017\n" +
      "\013ERROR_CHUNK\020\005\022\023\n\017CITATIONS_CHUNK\020\006\022\026\n\022B" +
      "LOCKED_CODE_CHUNK\020\007B\007\n\005_textB\013\n\t_langua" +
      "geB\013\n\t_verifiedB\010\n\006_blockB\013\n\t_mimeTypeB5\n" +
      "\033com.android.studio.ml.protoB\024BotConvers" +
      "ationProtoP\001b\006proto3"
    };
    // Joins and parses the descriptor data and cross-links its types. The empty dependency array
    // supplies no other file descriptors, so every type the schema refers to must be defined
    // inside this data. If parsing or linking fails, the exception escapes class initialization,
    // and the class stays unusable in this class loader.
    descriptor = aida.com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new aida.com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Position 0 is the first top-level message in declaration order. All of these lookups are
    // positional, so reordering messages in the schema changes which descriptor each index
    // reaches.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The library matches the names to the message's fields in order, then to its oneofs. Twelve
    // names means seven fields followed by five oneofs. Text, Language, Verified, Block and
    // MimeType appear twice because each field shares its camel-case name with a oneof, while Kind
    // and Attachments appear once.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_descriptor,
        new java.lang.String[] { "Kind", "Text", "Language", "Verified", "Block", "MimeType", "Attachments", "Text", "Language", "Verified", "Block", "MimeType", });
    // getNestedTypes lists nested messages only, so enum declarations inside BotHistoryEntry do
    // not shift this index or the ones below.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_descriptor.getNestedTypes().get(0);
    // The nine names are seven fields, then the oneofs Block and Text. Block matches no field name
    // here, so it appears only in the oneof part.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor,
        new java.lang.String[] { "Text", "ActionsBlock", "TextBlock", "CodeBlock", "ErrorBlock", "CitationsBlock", "BlockedCodeBlock", "Block", "Text", });
    // Index counting for Block's children starts at 0 with Topic and runs through 8 with
    // BlockedCodeBlock.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Topic_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(0);
    // The nine names are five fields followed by four oneofs. Keywords is the only field with no
    // matching oneof entry.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Topic_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Topic_descriptor,
        new java.lang.String[] { "Topic", "Url", "Keywords", "CaseSensitive", "WholeWord", "Topic", "Url", "CaseSensitive", "WholeWord", });
    // NameSuggestions is at index 1 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_NameSuggestions_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(1);
    // The three names are two fields plus one oneof; CurrentName repeats and ProposedNames does
    // not.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_NameSuggestions_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_NameSuggestions_descriptor,
        new java.lang.String[] { "CurrentName", "ProposedNames", "CurrentName", });
    // Dependency is at index 2 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Dependency_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(2);
    // Four names: Coordinate and Type each appear once as a field and once as a oneof.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Dependency_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_Dependency_descriptor,
        new java.lang.String[] { "Coordinate", "Type", "Coordinate", "Type", });
    // ActionsBlock is at index 3 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ActionsBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(3);
    // Topics, Dependencies and NameSuggestions are the fields, and the second NameSuggestions
    // names the oneof that follows them.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ActionsBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ActionsBlock_descriptor,
        new java.lang.String[] { "Topics", "Dependencies", "NameSuggestions", "NameSuggestions", });
    // TextBlock is at index 4 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_TextBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(4);
    // Verified appears as both a field and a oneof; Topics appears only as a field.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_TextBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_TextBlock_descriptor,
        new java.lang.String[] { "Verified", "Topics", "Verified", });
    // CodeBlock is at index 5 of Block and is itself the parent of three nested descriptors.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(5);
    // The eleven names are eight fields followed by three oneofs. ModifiedText, Language and
    // MimeType repeat, while CodeFragments, Errors, Dependencies, Qualifications and Actions do
    // not.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor,
        new java.lang.String[] { "ModifiedText", "Language", "CodeFragments", "Errors", "Dependencies", "Qualifications", "Actions", "MimeType", "ModifiedText", "Language", "MimeType", });
    // Index counting restarts at 0 under each parent, so this 0 is CodeBlock's first nested
    // message, not Block's.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_CodeFragment_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor.getNestedTypes().get(0);
    // The eight names are four fields and four oneofs; each field name repeats once in the oneof
    // part.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_CodeFragment_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_CodeFragment_descriptor,
        new java.lang.String[] { "Language", "Type", "Text", "MimeType", "Language", "Type", "Text", "MimeType", });
    // TextRange is at index 1 of CodeBlock.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_TextRange_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor.getNestedTypes().get(1);
    // StartOffset and EndOffset each appear as a field and again as a oneof.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_TextRange_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_TextRange_descriptor,
        new java.lang.String[] { "StartOffset", "EndOffset", "StartOffset", "EndOffset", });
    // QualificationEntry is at index 2 of CodeBlock.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_QualificationEntry_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_descriptor.getNestedTypes().get(2);
    // TextRange and Value each appear as a field and again as a oneof.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_QualificationEntry_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CodeBlock_QualificationEntry_descriptor,
        new java.lang.String[] { "TextRange", "Value", "TextRange", "Value", });
    // ErrorBlock is at index 6 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(6);
    // Type is paired with a oneof of the same camel-case name; ExtraData is not.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_descriptor,
        new java.lang.String[] { "Type", "ExtraData", "Type", });
    // ExtraDataEntry is ErrorBlock's only nested message lookup, at index 0.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_ExtraDataEntry_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_descriptor.getNestedTypes().get(0);
    // No oneof names follow Key and Value, so this table holds exactly two entries.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_ExtraDataEntry_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_ErrorBlock_ExtraDataEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // CitationsBlock is at index 7 of Block.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CitationsBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(7);
    // A single name, Urls, with no oneof entry.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CitationsBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_CitationsBlock_descriptor,
        new java.lang.String[] { "Urls", });
    // BlockedCodeBlock is at index 8, the last of Block's nested messages looked up here.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_BlockedCodeBlock_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_descriptor.getNestedTypes().get(8);
    // The empty name array matches a message with no fields and no oneofs; the table maps nothing
    // but still exists for reflection calls.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_BlockedCodeBlock_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Block_BlockedCodeBlock_descriptor,
        new java.lang.String[] { });
    // Attachment is at index 1 of BotHistoryEntry, after Block at index 0.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_descriptor.getNestedTypes().get(1);
    // Image and Id are the fields, then Content and Id are oneofs. Content matches no field name,
    // so it appears only in the oneof part.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_descriptor,
        new java.lang.String[] { "Image", "Id", "Content", "Id", });
    // Image is Attachment's first nested message.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_Image_descriptor =
      internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_descriptor.getNestedTypes().get(0);
    // This is the last table built, so once it is assigned every static final field has its value
    // and class initialization can complete.
    internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_Image_fieldAccessorTable = new
      aida.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_android_studio_ml_v1_BotHistoryEntry_Attachment_Image_descriptor,
        new java.lang.String[] { "RawBytes", "MimeType", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
