/*
 * Supplies the Traditional Chinese (Taiwan) message templates for class-loading diagnostics as a
 * ListResourceBundle. The static table of key and template pairs is handed to the base class
 * through getContents, and the base class builds its lookup map from that table when a message is
 * first requested. A ResourceBundle lookup for the zh_TW locale can select this class by its name
 * suffix. Any key missing here is resolved through the bundle's parent chain. The numbered
 * placeholders such as {0} are filled with loader names, code sources, configurations and version
 * strings when a message is formatted.
 */
package oracle.classloader.util;

import java.util.ListResourceBundle;

/**
 * Must stay public and keep its implicit no-argument constructor, because ResourceBundle.getBundle
 * creates bundle classes by reflection. The _zh_TW suffix on the class name is what binds it to
 * that locale during the bundle search.
 */
public class ClassLoadText_zh_TW
extends ListResourceBundle
{
  /**
   * Each row is {key, template}, and getContents returns this one array every time. The base class
   * rejects a null key or value with a NullPointerException while it builds its map, and a
   * repeated key would silently keep only the later row. Multi-line entries joined with + are
   * compile-time constants, so each becomes a single string. For example, "invalid.class" expects
   * nine arguments, {0} through {8}: a leading message, then loader, code source and configuration
   * for the invalid class and for its dependent class. Under MessageFormat-style formatting, extra
   * arguments are ignored and an absent one prints literally as {n}. In entries such as ''thread''
   * or ''system'', the doubled apostrophe prints as a single one, while a lone apostrophe would
   * start a quoted run that leaves the placeholders after it unfilled.
   */
  private static final Object[][] text =
  {
    { "init.library.deprecated", "已不支援在 {0} 中使用 <init-library>. \u8ACB在 <startup-class> 和 (或) <shutdown-class> 中使用 <import-shared-library>." },
    { "close.shared.with.subscribers", "共用程式庫 {0} 正在關閉, 但已由 {1} 匯入." },
    { "close.shared.with.app.subscribers", "共用程式庫 {0} 不能關閉, 它由右列的作用中應用程式載入器匯入: {1}." },
    { "no.loaded.classes", "無法存取載入的類別." },
    { "no.loaded.packages", "無法存取載入的套裝程式." },
    { "sealed.previously", "{1} 已將套裝程式 {0} 密封, 因此無法從 {2} 載入該套裝程式的類別." },
    { "not.sealed", "套裝程式 {0} 不是由原始程式碼來源密封 (可能是 {1}), 但標示由 {2} 密封." },
    { "code.source.filter", "無法將載入器名稱當作程式碼來源篩選 -- 將會忽略 \"{0}\"." },
    { "version.too.long", "版本號碼 \"{0}\" 無效: 它所含的元件有太多數字." },
    { "version.non.digit", "版本號碼 \"{0}\" 無效: 它必須為數字, 但卻包含非數字字元." },
    { "version.both", "版本號碼 \"{0}\" 無效: 它不能同時為里程碑和修正程式版本." },
    { "loader.commit.order", "必須先確認主要載入器. 但為 \"{0}\"." },
    { "loader.replace", "無法取代 ''system'' 類別載入器. 如果必要, 請以系統特性 \"java.system.class.loader={0}\" 重新啟動." },
    { "loader.name.invalid", "類別載入器 \"{0}\" (來自 {1}): '':'' 字元為載入器名稱的保留字." },
    { "loader.already.exists", "類別載入器 \"{0}\" (來自 {1}): 已經有此名稱和版本的載入器, 來自 {2}." },
    { "loader.closed", "類別載入器 \"{0}\" (來自 {1}): 此載入器已經關閉, 因此不應該在使用中." },
    { "loader.wrong.scope", "類別載入器 \"{0}\" (來自 {1}): 其他範圍已經有此名稱的載入器 (原始範圍: {2}, 新範圍: {3})." },
    { "loader.invalid.origin", "類別載入器 \"{0}\" (來自 {1}): 組態範圍與原始範圍 \"{2}\" 不相符. 請洽技術支援取得詳細資訊." },
    { "loader.invalid.config", "類別載入器 \"{0}\" (來自 {1}): 未設定為接受 \"{2}\". 請洽技術支援取得詳細資訊." },
    { "loader.import.self", "類別載入器 \"{0}\" (來自 {1}): 載入器不能自行匯入." },
    { "loader.import.self.via.parent", "類別載入器 \"{0}\" (來自 {1}): 載入器不能間接自行匯入為已匯入之載入器 (\"{2}\") 的父項." },
    { "loader.import.self.via.import", "類別載入器 \"{0}\" (來自 {1}): 載入器不能間接自行匯入為已匯入之載入器 (\"{2}\") 的匯入項目." },
    { "loader.import.non.shared", "類別載入器 \"{0}\" (來自 {1}): 嘗試匯入非共用載入器 \"{2}\". 只能匯入共用載入器." },
    { "loader.import.private.shared", "類別載入器 \"{0}\" (來自 {1}): 嘗試匯入專用的共用載入器 \"{2}\". 只能匯入公用的共用載入器." },
    { "loader.import.parent.not.committed", "類別載入器 \"{0}\" (來自 {1}): 只能使用確認的載入器來繼承匯入項目. 已傳送 \"{2}\"." },
    { "loader.committed", "類別載入器 \"{0}\" (來自 {1}): 查詢類別或資源之後嘗試 {2}." },
    { "loader.parent.null", "類別載入器 \"{0}\" (來自 {1}): 此載入器的父項不能為空值." },
    { "loader.parent.lower.scope", "類別載入器 \"{0}\" (來自 {1}): 載入器的父項不能來自較低層的範圍. 已傳送 \"{2}\"." },
    { "loader.parent.shared", "類別載入器 \"{0}\" (來自 {1}): 非共用載入器不能以共用載入器作為它的父項. 已傳送 \"{2}\"." },
    { "loader.parent.non.shared", "類別載入器 \"{0}\" (來自 {1}): 共用載入器只能有一個非共用父項 (此父項為系統載入器或以上的載入器). 已傳送 \"{2}\"." },
    { "extension.name.missing", "{1} 的資訊清單沒有 {0}-Extension-Name 屬性." },
    { "external.classes", "已經處理 {0} 的內容." },
    { "code.source.not.subscribed", "{1} 未訂閱類別載入器 \"{0}\"." },
    { "invalid.class", "{0}\n\n"
    + "\t  無效的類別: {1}\n"
    + "\t         載入器: {2}\n"
    + "\t    程式碼來源: {3}\n"
    + "\t  組態: {4}\n\n"
    + "\t相依類別: {5}\n"
    + "\t         載入器: {6}\n"
    + "\t    程式碼來源: {7}\n"
    + "\t  組態: {8}\n"

    },
    { "found.newer.class.version", "\t已為較新版本的 JRE 編譯此類別. 預期的版本 {0}, 找到 {1}." },
    { "found.older.class.version", "\t已為較舊版本的 JRE 編譯此類別. 預期的版本 {0}, 找到 {1}." },
    { "original.class.same.loader", "\t原始類別執行處理也定義在 {0} 中." },
    { "original.class.imported", "\t已在共用程式庫 {0} 中定義原始類別執行處理, 而 {1} 確實匯入該載入器. 這可能是搜尋順序的問題." },
    { "original.class.not.imported", "\t已在共用程式庫 {0} 中定義原始類別執行處理, 但 {1} 未匯入該載入器 (可能需要)." },
    { "original.class", "\t原始類別執行處理已由下列項目定義:\n\n"
    + "\t         載入器: {0}\n"
    + "\t    程式碼來源: {1}\n"
    + "\t  組態: {2}\n" },
    { "missing.class", "\n\n"
    + "\t  遺漏類別: {0}\n\n"
    + "\t相依類別: {1}\n"
    + "\t         載入器: {2}\n"
    + "\t    程式碼來源: {3}\n"
    + "\t  組態: {4}\n" },
    { "missing.class.dynamic", "\n\n"
    + "\t  遺漏類別: {0}\n\n"
    + "\t相依類別: {1}\n"
    + "\t         載入器: {2}\n"
    + "\t    程式碼來源: {3}\n"
    + "\t  組態: {4}\n\n"
    + "此載入已使用 {6} 方法在 {5} 起始.\n" },
    { "missing.class.not.available", "無法從系統中的任何程式碼來源或載入器取得遺漏的類別." },
    { "missing.class.available", "可從下列位置取得遺漏的類別:\n" },
    { "numbered.code.source", "\n\t{0}. 程式碼來源: {1}\n" },
    { "code.source.not.used", "\t   載入器並未使用此程式碼來源.\n" },
    { "code.source.boot", "\t   此載入器應該可以使用此程式碼來源的類別. 請嘗試使用 -Dscan.boot.transfer=true 啟動.\n" },
    { "code.source.used.by", " \t   載入器 {0} 使用此程式碼來源. {1}\n" },
    { "missing.class.for.name.thread.context", "這是目前繫線的相關資訊環境載入器, 它使用 Class.forName() 來載入相依類別. 如果載入器未明確傳送到 Class.forName(), 請試著傳送呼叫 Thread.currentThread().getContextClassLoader() 的結果.\n" },
    { "missing.class.child.loader", "這是相依載入器 {1} 的子項.\n" },
    { "missing.app.class.shared.loader", "\"{0}\" 應用程式可以匯入此共用程式庫 .\n" },
    { "missing.main.class.shared.loader", "可以修改啟動描述區, 讓 \"{0}\" 載入器看到此共用程式庫.\n" },
    { "extension.not.satisfied", "無法滿足擴充程式相依性:\n\n"
    + "\t   相依性: {0}\n"
    + "\t       載入器: {1}\n"
    + "\t  程式碼來源: {2}\n"
    + "\t組態: {3}\n\n"
    },
    { "extension.not.found", "找不到此名稱的擴充程式." },
    { "extension.not.reachable", "找到相符的擴充程式, 但是無法從目前的載入器取得" },
    { "extension.not.reachable.non.matching", "找到不相符的擴充程式, 但是無法從目前的載入器取得" },
    { "extension.not.reachable.secure", "." },
    { "extension.not.reachable.non.secure", ". 找到的位置:\n" },
    { "extension.not.reachable.loader.order", "找到相符的擴充程式, 但因載入器搜尋順序的關係, 無法從目前的載入器取得. 它的遮罩為:\n" },
    { "extension.not.reachable.source.order", "找到相符的擴充程式, 但因程式碼來源順序的關係, 無法從目前的載入器取得. 它的遮罩為:\n" },
    { "extension.not.reachable.existing.import", "找到相符的擴充程式, 位置在共用的" },
    { "existing.import", "程式庫 {0} 中, 但是就算匯入也看不到, 因為已經匯入 {1}." },
    { "extension.not.reachable.import", "找到相符的擴充程式, 位置在共用的" },
    { "existing.code.source", "程式庫 {0} 中, 但是就算匯入也看不到. 它的遮罩為:\n" },
    { "extension.spec-version.missing", "以下項目遺漏「規格版本」:\n" },
    { "extension.vendor-id.missing", "以下項目遺漏「實行廠商 ID」:\n" },
    { "extension.impl-version.missing", "以下項目遺漏「實行版本」:\n" },
    { "extension.invalid.spec-version", "以下項目的「規格版本」無效:\n" },
    { "extension.specification.upgrade", "需要升級規格:\n" },
    { "extension.invalid.impl-version", "以下項目的「實行版本」無效:\n" },
    { "extension.implementation.upgrade", "以下項目需要升級實行:\n" },
    { "extension.vendor.switch", "需要變更廠商:\n" },
    { "extension.description", "\n\t    擴充程式: {0}\n"
    + "\t       載入器: {1}\n"
    + "\t  程式碼來源: {2}\n"
    + "\t組態: {3}\n" },
    { "loader.code.source.description", "\n\t       載入器: {0}\n"
    + "\t  程式碼來源: {1}\n"
    + "\t組態: {2}\n" },
    { "masked.extension", "\n相容的擴充程式:\n" },
    { "code.source.description", "\n\t  程式碼來源: {0}\n"
    + "\t組態: {1}\n" },
    { "extension.url", "\n必要的擴充程式應該在 {0}." },
    { "unsupported.option", "{0} 不支援的選項: \"{1}\"" },
    { "log.usage", "一組可用以輸出一般不記錄之類別載入事件的選項.\n" },
    { "log.usage.0", "\n\"{0}\" 特性值可以用來顯示此訊息\n(''?'' 或 ''help''), 或者使用下列語法設定記錄日誌選項:\n\n    <option>[+<option>...]\n" },
    { "log.usage.1", "每個選項或者指定要記錄的事件類型, 或是新增額外資訊至每個\n記錄之事件的修飾條件. 有效的修飾條件包括:\n\n    ''thread''\n    ''stack''\n    ''xstack'' (擴充堆疊)\n    ''tcl''    (繫線相關資訊環境載入器)\n    ''xtcl''   (擴充 tcl)\n\n指定事件的語法如下:\n\n    <event>[[:<string-filter>[,<string-filter>]] | [~<pattern-filter>]]\n\n其中 <event> 為下列任一項:\n\n    ''all'' 代表所有事件. 同時會將日誌層次設為 ALL.\n\n    ''default'' 會停用額外事件, 並且將日誌層次還原成預設值.\n\n    ''class'' 代表所有類別搜尋事件. 適用的特定事件:\n\n       class-defined\n       class-found\n       class-not-found\n       class-error\n\n    ''resource'' 代表所有資源搜尋事件. 適用的特定事件:\n\n       resource-found\n       resource-not-found\n\n    ''code-source'' 代表所有原始程式碼事件. 適用的特定事件:\n\n       code-source-create\n       code-source-manifest\n       code-source-state\n       code-source-dependency\n       code-source-dependency-satisfied\n       code-source-dependency-not-satisfied\n       code-source-destroy\n\n    ''loader'' 代表所有載入器事件. 適用的特定事件:\n\n       loader-create\n       loader-commit\n       loader-close\n       loader-destroy\n       loader-collect\n\n支援的篩選類型如下:\n\n    1. 完全相符. 名稱或路徑與指定的字串\n       完全相符時才記錄. 例如:\n\n           -D{0}=class:com.acme.Dynamite\n\n       會記錄載入 \"com.acme.Dynamite\" 類別.\n\n    2. 前置碼相符. 與完全相符類似, 但是可以使用\n       尾隨的 ''*'' 將字串視為前置碼:\n\n           -D{0}=class-not-found:com.acme.*\n\n       會針對 \"com.acme\" 套裝程式中發生\n       找不到錯誤的類別記錄搜尋事件.\n\n    3. 字尾相符. 與完全相符類似, 但是可以使用\n       前導 ''*'' 將字串視為字尾:\n\n           -D{0}=code-source-create:*foo.jar,*bar.jar\n\n       會記錄路徑結尾為 \"foo.jar\" 或 \"bar.jar\" 的\n       code-source-create 事件.\n\n    4. 載入器相符. 如果篩選字串的開頭為 \"loader.\",\n       字串的其餘部份將被視為載入器名稱:\n\n           -D{0}=class:loader.api\n\n       會記錄 \"api\" 載入器執行的類別載入. 請注意,\n       此選項不能當作原始程式碼篩選使用.\n\n使用 \"~\" 區隔符號 (而非 \":\" 時) 會導致\n篩選被解譯為正規表示式.\n\n所有事件輸出均會寫入 Level.INFO 的類別載入日誌.\n若要一併啟用其他輸出, 可將層次設為低於預設值 (CONFIG)." },
    { "log.usage.2", "\n您可以使用右列 \"{1}\" 特性設定類別載入日誌層次:\n\n    ''off''         不顯示任何訊息.\n    ''severe''      只見到 Level.SEVERE 的訊息.\n    ''warning''     只見到 Level.WARNING 或以上層次的訊息.\n    ''info''        只見到 Level.INFO 或以上層次的訊息.\n    ''config''      只見到 Level.CONFIG 或以上層次的訊息 (預設).\n    ''fine''        只見到 Level.FINE 或以上層次的訊息.\n    ''finer''       只見到 Level.FINER 或以上層次的訊息.\n    ''finest''      只見到 Level.FINEST 或以上層次的訊息.\n    ''all''         顯示所有訊息.\n\n日誌輸出一般會寫入 System.out, 但是可以使用 \"{2}\" 特性\n指定路徑, 重導至某個檔案.\n\n您可以使用 \"{4}\" 特性指定要在系統啟動後執行的\noracle.classloader.query.Query 子類別. 查詢結果\n會寫入類別載入日誌. 若要在查詢使用引數, 只要將\n(arg0,arg1,...) 附加至類別名稱即可. 例如, 可以使用\n\"-digest\" 引數呼叫 DuplicateCodeSources 查詢:\n\n    -D{4}=\"oracle.classloader.query.DuplicateCodeSources(-digest)\"\n\n請注意, 使用括號時, 需要在值加上引號.\n\n為了方便起見, 可將上述套裝程式中類別的套裝程式名稱省略.\n若要指定多個查詢, 請使用 ''+'' 字元區隔它們:\n\n    -D{4}=DuplicateCodeSources+UnusedCodeSources\n\n您也可以使用 \"{3}\" 取代 \"{4}\",\n在將控制移轉至系統 main() 之前執行查詢.\n\n若要查看所有內建查詢, 請使用 \"?\" 或 \"list\" 作為特性值.\n" },
    { "comparison.error", "比較 {1} 和 {2} 時發生 {0}." },
    { "visible.ignore", "忽略 {0} 項目: 程式碼來源 {1} 已經顯示在 {2} 的搜尋路徑中." },
    { "equal.visible", "已經忽略程式碼來源 {0} (來自 {1}). 它是 {2} 的複本, 已經顯示在載入器 {3} 的搜尋路徑中." },
    { "equal.not.visible", "已經替代程式碼來源 {0} (來自 {1}). 它是 {2} 的複本, 將會用於它在載入器 {3} 中的位置." },
    { "not.equal.visible", "程式碼來源 {0} (來自 {1}) 與 {2} 的檔案名稱相同, 但內容不同. 如果它包含相同類別的不同版本, 它將會被遮罩, 因為載入器 {3} 的搜尋路徑中已經顯示最新的版本." },
    { "not.equal.not.visible", "程式碼來源 {0} (來自 {1}) 與 {2} 的檔案名稱相同, 但內容不同. 已將它新增到載入器 {3}." },
    { "version.format", " 支援的版本格式:\n\n"
    + "   n0[.n1[.n2[.n3[.n4]]]][-milestone-name[milestone-number] | _patch-number]\n\n"
    + "除了 \"milestone-name\" 和 \"comment\" 以外, 其他都是由一或多個\n"
    + "數字 (0-9) 構成的數值, 範圍從 0 到 99999999.  如果顯示的話,\n"
    + "里程碑名稱代表發行前版本. 修正程式編號和里程碑\n"
    + "名稱不能同時使用. 為了便於比較, 里程碑名稱的\n"
    + "排列順序如下:\n\n"
    + "   1. 下列以外的任何字串.\n"
    + "   2. ea\n"
    + "   3. alpha\n"
    + "   4. beta\n"
    + "   5. rc"
    }
  };

  /** @return the key/value pairs */
  @Override
  public Object[][] getContents() { return text; }
}
