/*
 * Turns an exported HTML document into an ordered list of WizardData pages. setupData fetches the
 * export, strips inline styles, may first follow a links table, then walks each h2 section and its
 * ordered lists: one page per list item, numbered sub-pages for level-1 nested lists, and deeper
 * lists folded into the last page. After parsing, normalize builds each page's html once from
 * computeHtml and the replacement map. init must run before setupData, because normalize and the
 * replacement table both use the map that init creates.
 */
package eye.client.service.wizard;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.swing.Sizes;
import eye.transfer.FetchService;
import eye.util.BooleanUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * this is responsible for scraping HTML for information about a wizard.
 * 
 */
public abstract class WizardBase extends EyeService {
   /**
    * Static, but rewritten by every constructor call, so it holds the scaled head prefix from the
    * most recent instantiation.
    */
   private static String HTML_STYLE;

   public String url;
   /**
    * Position of the current page in data; WizardDialog and subclasses move it.
    */
   public int index = 0;
   protected List<WizardData> data = new ArrayList<>();
   protected WizardDialog curDialog;
   public String sourceUrl;
   /**
    * Marker text mapped to HTML. Insertion order matters because replacements are applied in map
    * order: "# " must be replaced before the bare "#".
    */
   public HashMap<String, String> replacements;
   private int step;
   
   public class WizardData {
      public String ownHtml;
      public String section;
      public String name;
      public String prefix;
      public String html = null;
   
      public void normalize() {
         // Built once, lazily. computeHtml runs first, then every replacement key found in the
         // text is substituted in map order, and Jsoup reparses the result into a full document.
         // For example, "VERIFY" becomes the styled Verify heading.
         if (html == null) {
            html = computeHtml(this);
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
               if (html.contains(entry.getKey())) {
                  html = html.replace(entry.getKey(), entry.getValue());
               }
            }
            html = Jsoup.parse(html).html();   
         }
      }

      public String toString() {
         return name;
      }

   }
   public WizardBase() {
      HTML_STYLE = Sizes.getScaledHTMLHeadPrefix() + "</head><body style='padding-right:20px'>";
   }

   public String computeHtml(WizardData data) {
      return data.prefix + data.ownHtml;
   }

   public boolean hasNext() {
      return index + 1 < data.size();
   }

   public void setupData(String url) {
      url = toExportUrl(url);
      // Only export URLs are accepted here; toExportUrl has already rewritten any edit link.
      assert url.contains("export?format") : url + " should end with export?format=html";
      String html = FetchService.get().get(url);
      // The raw export is saved to temp.html in the public directory on every call, so nested
      // loads overwrite it.
      FileUtil.save(new File(EyeConstants.getPublicEqDir() + "/temp.html"), html);

      Document doc = Jsoup.parse(html);
      Elements allElements = doc.getAllElements();
      for (Element element : allElements) {
         if (!element.tagName().contentEquals("img")) {
            element.removeAttr("style");
         }
      }

      // A leading links table may pull in other documents first. When it holds an "Only" row, this
      // document's own sections are skipped entirely.
      if (includeExtraTests(doc)) {
         return;
      }
      for (Element h2 : doc.getElementsByTag("h2")) {
         Element cur = h2.nextElementSibling();
         // The header leaves the h2 open; emitStep appends the step label and the closing tag.
         String header = HTML_STYLE + "<h2>" + h2.text();

         // each element is a list [ol]. nested lists are 2nd child elements, not inside.

         step = 0;
         // Step numbering restarts at each h2, and the scan stops at the next h2 sibling.
         for (; cur != null && !cur.tagName().contentEquals("h2"); cur = cur.nextElementSibling()) {
            Element list = cur;

            if (list.tagName().contentEquals("ol")) {
               for (Element item : list.children()) {
                  // A VERIFY or # item is not a step of its own: its HTML is appended to the
                  // previous page's prefix.
                  if (isItemConsumed(item)) {
                     data.get(data.size() - 1).prefix += item.html();
                     continue;
                  }
                  StringBuilder prefix = new StringBuilder();
                  prefix.append(header);
                  prefix.append(emitStep(++step));
                  WizardData data = new WizardData();
                  data.section = h2.text();
                  // For example, in section "Setup" the third item "Open app" is named "Setup
                  // 3:Open app".
                  data.name = data.section + " " + step + ":" + item.text();

                  data.ownHtml = item.html();
                  data.prefix = prefix.toString();
                  prefix.setLength(0);
                  this.data.add(data);
               }

               String sublistHeader = null;
               int substep = 0;
               // see if there are nested lists
               Element curSub = list.nextElementSibling();
               while (curSub != null) {
                  if (curSub.tagName().contentEquals("ol")) {
                     // Nesting depth comes from the list's class suffix. Level 0 means a new
                     // top-level list: the nested scan ends, and the outer loop picks that list up
                     // next.
                     int level = getLevel(curSub);
                     if (level == 0) {
                        break;
                     }
                     switch (level) {
                        case 1:
                           // if there are 2nd level children, we attach most of the original element, and repeat, then
                           // change the last one to strip out the previous step

                           for (Element item : curSub.children()) {
                              // VERIFY or # sub-items extend the previous page's own HTML after a
                              // line break.
                              if (isItemConsumed(item)) {
                                 WizardData prevData = data.get(data.size() - 1);
                                 prevData.ownHtml += "<br>" + item.html();
                                 continue;
                              }
                              // On the first sub-item, the parent step's page is removed and its
                              // text becomes a header repeated above each sub-step. For example,
                              // step 2 with two children yields pages 2.1 and 2.2 and no page 2.
                              if (sublistHeader == null) {
                                 WizardData lastData = data.remove(data.size() - 1);
                                 sublistHeader = "<br>" + lastData.ownHtml + "<br><hr>";
                              }
                              StringBuilder prefix = new StringBuilder();
                              prefix.append(header);
                              String num = step + "." + ++substep;
                              prefix.append(emitStep(num));
                              prefix.append(sublistHeader);

                              WizardData data = new WizardData();
                              data.section = h2.text();
                              data.name = data.section + " " + num + ":" + item.text();
                              data.prefix = prefix.toString();
                              data.ownHtml = item.html();
                              prefix.setLength(0);
                              this.data.add(data);
                           }

                           break;

                        // Deeper levels do not become pages. They are rebuilt as an ol appended to
                        // the last page; a consumed item closes the list, inserts its HTML and
                        // reopens it.
                        default:
                           StringBuilder builder = new StringBuilder();
                           builder.append("<ol>");
                           for (Element item : curSub.children()) {
                              if (isItemConsumed(item)) {
                                 builder.append("</ol>");
                                 builder.append(item.html());
                                 builder.append("<ol>");
                                 continue;
                              }
                              builder.append(item.outerHtml());
                           }
                           builder.append("</ol>");

                           WizardData lastData = getLastData();
                           lastData.ownHtml += builder;
                           break;
                     }
                  } else {
                     // not ol - done
                     break;
                  }

                  // Moving cur past the nested lists keeps the outer loop from visiting them a
                  // second time.
                  cur = curSub;
                  curSub = cur.nextElementSibling();
               }

            }

         }
      }

      // WizardData does not override equals, so this catches the same instance being added twice.
      ListUtil.assertNoDuplicates("data list", data);
      for (WizardData datum : data) {
         // Covers pages added by nested setupData calls too; pages that already have html are left
         // unchanged.
         datum.normalize();
      }

   }

   protected void addUrl(List<String> urls, Elements elems) {
      String orig = elems.get(0).getElementsByTag("a").first().attr("href");

      // Keeps the text from the last "https" onward, so a link that embeds another URL yields the
      // inner one. An edit link is then turned into its export form.
      orig = orig.substring(orig.lastIndexOf("https"));
      if (orig.contains("edit?")) {
         orig = StringUtil.getPrefix(orig, "edit?");
         orig = orig + "export?format=html";
      }
      urls.add(orig);
   }

   protected int getDialogHeight() {
      return 700;
   }

   protected int getDialogWidth() {
      return 700;
   }

   protected String getHtmlUrlFromSource(String url) {
      // Unlike toExportUrl, this rejects any link that does not end in /edit by throwing a
      // UserException.
      if (!url.endsWith("/edit")) {
         throw new UserException("Walkthrough links must end with /edit. \n Current link is:" + url, true);
      }
      url = url.replace("/edit", "/export?format=html");
      return url;
   }

   protected boolean includeExtraTests(Document doc) {
      Elements tables = doc.getElementsByTag("table");
      if (tables.size() > 0) {
         List<String> urls = new ArrayList();
         Element links = tables.first();
         Elements rows = links.getElementsByTag("tr");
         boolean only = false;
         // Row 0 is a header, and column 1 holds the run flag. Rows with a true flag are
         // collected; the first "Only" row discards everything collected so far, adds its own link
         // and stops the scan.
         for (int i = 1; i < rows.size(); i++) {
            Element row = rows.get(i);
            Elements cols = row.getElementsByTag("td");

            Element col = cols.get(1);
            String run = col.text().trim();
            if (BooleanUtil.isTrue(run)) {
               addUrl(urls, cols);
            } else if (run.contentEquals("Only")) {
               urls.clear();
               addUrl(urls, cols);
               only = true;
               break;
            }
         }

         if (tables.size() > 1) {
            Element replacementTable = tables.get(1);
            Elements trs = replacementTable.getElementsByTag("tr");
            // Each replacement gets a unique element id starting at 100. For example, key "{term}"
            // becomes clickable green text that reveals a hidden div with id 100 holding the
            // second column's HTML; a key with no braces is replaced by itself.
            int count = 100;
            for (int i = 1; i < trs.size(); i++) {
               Element row = trs.get(i);
               Elements tds = row.getElementsByTag("td");
               String key = tds.get(0).text();
               String val = tds.get(1).html();
               val = key.replace("{", "<span style='cursor: pointer;color:green' onclick=\"document.getElementById('"
                     + count + "').style.display='block'\">").replace("}",
                           "</span><div id='" + count + "' style='display:none;border:1px solid black;padding:10px'>"
                                 + val + "</div>");
               count++;
               replacements.put(key, val);
            }
         }
         // Linked documents are parsed recursively into the same data list, ahead of this
         // document's own sections.
         for (String url : urls) {
            setupData(url);
         }
         return only;
      }
      return false;
   }

   @Override
   protected void init() {
      replacements = new LinkedHashMap<>();
      replacements.put("VERIFY",
            "<h3 style='width:100%; color:darkblue;border-bottom:1px solid darkblue;padding-bottom:10px;'> Verify </h3>");
      replacements.put("# ", "<br/>");
      replacements.put("#", "<br/>");
   }

   protected void logIndex(String str) {

      Log.info("######################################################################\n## " + str
            + data.get(index).name + "\n######################################################################");
   }

   protected void openDialog() {
      // The service has at most one dialog: any open one is cancelled before a new one is shown.
      if (curDialog != null) {
         curDialog.callCancel();
      }

      curDialog = new WizardDialog(this);
      curDialog.display();
   }

   protected void setIndex(int index) {
      this.index = index;
   }

   String emitStep(Object num) {
      return "<span style='position:absolute;right:20px;'>Step " + num + "</span></h2>";
   }

   private WizardData getLastData() {
      return data.get(data.size() - 1);
   }

   private int getLevel(Element curSub) {
      // Reads the number after the last hyphen of the first class name that has a numeric suffix;
      // for example, a class ending in "-1" gives level 1. A list with no such class yields 0.
      for (String str : curSub.classNames()) {
         int index = str.lastIndexOf("-");
         if (index == -1) {
            continue;
         }
         str = str.substring(index + 1);
         if (StringUtil.isNumeric(str)) {
            return NumberUtil.parseInt(str);
         }
      }
      assert false : curSub + "i missing expected class name on a ul";
      return 0;
   }

   private boolean isItemConsumed(Element item) {
      String str = item.text().trim();
      // An item counts as consumed only when a previous page exists to absorb it; a leading VERIFY
      // or # item becomes a normal step.
      return (str.startsWith("VERIFY") || str.startsWith("#")) && data.size() > 0;
   }
   

   /**
    * Everything from /edit on, query parameters included, is dropped, so ".../d/ID/edit?x=1"
    * becomes ".../d/ID/export?format=html". Other URLs pass through unchanged.
    */
   private String toExportUrl(String url) {
      if (url.contains("/edit")) {
         url = StringUtil.getPrefix(url, "/edit");
         url = url + "/export?format=html";
      }
      return url;
   }

}
