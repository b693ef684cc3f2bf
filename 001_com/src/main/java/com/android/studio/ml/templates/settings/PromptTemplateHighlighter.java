/*
 * Highlights known macro names, written as "$" followed by the name, with the template variable
 * color and leaves all other text plain. At each position MacroLexer tries one keyword parser per
 * macro. When none matches, it takes the text up to the next "$" as one plain token. For example,
 * if SELECTION is a macro, "Explain $SELECTION now" lexes as "Explain ", a macro token
 * "$SELECTION", and " now".
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.templates.PromptTemplateMacros;
import com.intellij.codeInsight.template.impl.TemplateColors;
import com.intellij.ide.highlighter.custom.AbstractCustomLexer;
import com.intellij.ide.highlighter.custom.tokens.PrefixedTokenParser;
import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.CustomHighlighterTokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PromptTemplateHighlighter extends SyntaxHighlighterBase {
  private final TextAttributesKey[] MACRO_ATTRIBUTES = pack(TemplateColors.TEMPLATE_VARIABLE_ATTRIBUTES);

  interface PromptTemplateTokenType {
    IElementType TEXT = new IElementType("TEXT", Language.ANY);

    IElementType MACRO = new IElementType("MACRO", Language.ANY);
  }

  private final Lexer lexer;

  static public PromptTemplateHighlighter createNew() {
    return new PromptTemplateHighlighter(PromptTemplateMacros.INSTANCE.allMacros());
  }

  private PromptTemplateHighlighter(Collection<String> macros) {
    super();

    lexer = new MacroLexer(macros);
  }

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    return lexer;
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
      // Only MACRO tokens get a color. The CHARACTER tokens produced by handleTokenNotFound get an
      // empty array.
      if (tokenType == PromptTemplateTokenType.MACRO) {
          return MACRO_ATTRIBUTES;
      }
      else {
          return TextAttributesKey.EMPTY_ARRAY;
      }
  }

  public static class MacroLexer extends AbstractCustomLexer {
    public MacroLexer(Collection<String> macros) {
      super(
        macros.stream().map(s -> new KeywordParser("$" + s, PromptTemplateTokenType.MACRO)).toList());
    }

    @Override
    protected void handleTokenNotFound() {
      // Starting one past myPosition always consumes at least one character, even when that
      // character is a "$" that begins no known macro. For "$x ab $Y" with no macro x, the scan
      // from offset 1 stops at the "$" at offset 6, giving a token from 0 to 6.
      int end = myPosition + 1;
      while (end < myEndOffset && myBuffer.charAt(end) != '$') {
        end++;
      }
      myCurrentToken.updateData(myPosition, end, CustomHighlighterTokenType.CHARACTER);
    }
  }

  public static class KeywordParser extends PrefixedTokenParser {

    public KeywordParser(String s, IElementType tokenType) {
      super(s, tokenType);
    }

    /**
     * Ends the token right after the matched prefix, so it spans exactly "$" plus the macro name.
     */
    @Override
    protected int getTokenEnd(int i) {
      return i;
    }
  }
}
