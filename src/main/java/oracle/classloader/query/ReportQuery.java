/*
 * Base for queries whose result is a text report accumulated in a per-instance StringBuffer.
 * execute either lets the subclass fill the buffer through createQueryReport or, for a lone
 * "-help" argument, writes the subclass description wrapped at 80 columns; in both cases the
 * buffer's text is returned. The protected helpers append numbers, padded and right-aligned
 * fields, indentation, numbered lists, display paths and wrapped text to that same buffer, so
 * output order is call order. Nothing clears the buffer, so a second execute on one instance
 * returns the earlier text as well.
 */
package oracle.classloader.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.classloader.SharedCodeSource;
import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.ClassLoadLogger;

public abstract class ReportQuery implements Query 
{
  /**
   * Width of the break-search window in appendWrapped. Whitespace is sought backwards from the
   * wrap column down to this offset, then up to this many characters past the wrap column.
   */
  private static final int WRAP_WHITESPACE_SLOP = 16; 

  public static final String EOL = ClassLoadLogger.EOL;
  public static final String INDENT = "    ";

  private StringBuffer report = new StringBuffer();

  public abstract String getDescription();

  /**
   * Help is shown only for exactly one argument equal to "-help". "-help" together with other
   * arguments still goes to createQueryReport.
   */
  public Serializable execute(String[] args) throws Exception {
    if (args.length != 1 || 
        !args[0].equals("-help")) {
      createQueryReport(args);
    } else {
      String description = getDescription();
      appendln();
      appendWrapped("",0,80,description);
      appendln();
    }
    return getReport();
  }

  public abstract void createQueryReport(String[] args) throws Exception;

  protected void append(char c) {
    report.append(c);
  }

  protected void append(int number) {
    report.append(number);   
  }

  /**
   * Example: 42 with width 5 gives "   42". A value wider than the field makes pad negative, so it
   * is appended unpadded and untruncated.
   */
  protected void appendAlignRight(int number, int fieldWidth) {
    String value = Integer.toString(number);
    int pad = fieldWidth - value.length();
    for (int i=0;i<pad;i++) {
      report.append(' ');
    }
    report.append(value);   
  }

  protected void appendln(char c) {
    report.append(c);
    report.append(EOL);
  }

  protected void appendln(int number) {
    report.append(number);
    report.append(EOL);   
  }

  protected void append(Object message) {
    report.append(message);
  }

  protected void appendln(Object message) {
    report.append(message);
    report.append(EOL);
  }

  protected void appendln() {
    report.append(EOL);
  }

  protected void indent() {
    report.append(INDENT);
  }

  protected void indent(int count) {
    for (int i=0;i<count;i++) {
      indent();
    }
  }

  protected void appendSpaces(int numberOfSpaces) {
    for (int i=0;i<numberOfSpaces;i++) {
      report.append(' ');
    }    
  }

  protected void appendAndPadTo(String message,
                                int padLength) {
    appendAndPadTo(message, padLength, ' ');                     
  }

  /**
   * A message longer than padLength gets no padding and is not truncated.
   */
  protected void appendAndPadTo(String message,
                                int padLength,
                                char padChar) {
    append(message);
    int padCount = padLength - message.length();
    for (int i=0;i<padCount;i++) {
      report.append(padChar);
    }    
  }

  protected void appendNumberedList(Collection c) {
    int line = 1;
    for (Iterator iterator = c.iterator(); 
         iterator.hasNext();) {
      indentLineNumber(line++);
      appendln(iterator.next());
    }
  }

  protected void appendNumberedList(Object[] list) {
    for (int i=0;i<list.length;i++) {
      indentLineNumber(i+1);
      appendln(list[i]);
    }
  }

  protected void indentLineNumber(int lineNumber) {
    indent();
    appendLineNumber(lineNumber);
  }

  /**
   * Numbers below 10 get a leading space so that " 9. " and "10. " line up. From 100 upward,
   * entries are one column wider.
   */
  protected void appendLineNumber(int lineNumber) {
    if (lineNumber < 10) {
      report.append(' ');
    }
    report.append(lineNumber);
    report.append(". ");
  }

  /**
   * A List argument is sorted in place and that same list is returned; other collections are
   * copied first. Elements must be mutually Comparable.
   */
  protected List sort(Collection c) {
    List result;
    if (c instanceof List) {
      result = (List)c;
    } else {
      result = new ArrayList(c);
    }
    Collections.sort(result);
    return result;
  }

  protected static String getDisplayPath(SharedCodeSource cs) {
    return ClassLoadEnvironment.getDisplayPath(
        cs.getLocation().getPath());
  }

  protected void appendDisplayPath(SharedCodeSource cs) {
    append(getDisplayPath(cs));
  }

  protected void appendDisplayPath(String path) {
    append(ClassLoadEnvironment.getDisplayPath(path));
  }

  protected StringBuffer getReportBuffer() {
    return report;
  }

  protected String getReport() {
    return report.toString();
  }

  /**
   * The prefix is written once. The message then fills lines of at most messageWrapColumn -
   * messageStartColumn characters, starting at messageStartColumn. Example: with prefix "", start
   * 0, wrap 80 and a 100-character text whose only space is at index 70, the first line is
   * characters 0 to 69, then EOL, and the next line starts at 71.
   */
  protected void appendWrapped(Object prefix,
                               int messageStartColumn,
                               int messageWrapColumn,
                               Object message) {
    int charsPerLine =  messageWrapColumn - messageStartColumn;
    // The wrap column must lie after the start column, or no characters would fit on a line.
    if (charsPerLine <= 0) {
      throw new IllegalArgumentException();
    }
    String prefixText = prefix.toString();
    int startColumn = prefixText.length();
    String text = message.toString();
    int charLength = text.length();
    char[] chars = new char[charLength];
    text.getChars(0,charLength,chars,0);
    int startChar = 0;
    report.append(prefix);

    while (startChar < charLength) {
      // The first line is padded from the end of the prefix and later lines from column 0. This
      // puts text at messageStartColumn whenever the prefix is no longer than that column.
      for (int i=startColumn;i<messageStartColumn;i++) {
        report.append(' ');
      }
      boolean wrap = false;
      int charCount = charLength - startChar;
      // Only text longer than a line is broken. The backward scan checks offsets charsPerLine-1
      // down to WRAP_WHITESPACE_SLOP+1 and breaks at the last whitespace before the wrap column.
      if (charCount > charsPerLine) {
        charCount = charsPerLine;
        // Prefer breaking at whitespace before the wrap column, else shortly after it.
        for (int i= charCount; i-- > WRAP_WHITESPACE_SLOP; ) {
          if (Character.isWhitespace(chars[startChar + i])) {
            charCount = i;
            wrap = true;
            break;
          }
        }
        if (!wrap) {
          for (int i = charCount; i < charCount + WRAP_WHITESPACE_SLOP
              && startChar + i < charLength; i++) {
            if (Character.isWhitespace(chars[startChar+i])) {
              charCount = i;
              wrap = true;
              break;
            }
          }
        }
      } 
      // An embedded '\n' inside the chunk ends the line early and marks a wrap.
      for (int i = 0; i < charCount; i++) {
        if (chars[startChar + i] == '\n') {
          charCount = i;
          wrap = true;
          break;
        }
      }
      report.append(chars, startChar, charCount);
      if (wrap) {
        report.append(EOL); 
        // Advancing one extra character consumes the whitespace or '\n' at the break, so the next
        // line does not begin with it.
        charCount++;
      }
      startChar += charCount;
      startColumn = 0;
    }
  }

}
