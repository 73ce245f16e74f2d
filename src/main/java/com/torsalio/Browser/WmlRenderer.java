/*
 * Lays out one card of a parsed WML deck as PageItems on the browser canvas and carries out the
 * deck's navigation tasks. It works from an element list in document order and a parallel
 * attribute list that HttpUtil.findValue reads by element index. navigate finds the card, either
 * the first tag 15 element after the checks in checkDeckAccess or the card named by a URL fragment
 * through navigateToCard. renderCard then resolves entry events with resolveCardEvent before
 * renderDeck clears the items vector, fills it through layoutCard and shows it, with the layout
 * methods sharing the pen position cursorX and cursorY and taking PageItem objects from
 * itemFactory. Subtrees are walked by keeping an ancestor stack with trackAncestors or
 * trackElement and stopping once the subtree's root leaves it, while the navigating, stopped and
 * timerPending flags coordinate stop requests and timer setters across these calls.
 */
package com.torsalio.Browser;

import java.util.Stack;
import java.util.Vector;

import com.torsalio.pool.ObjectPool;
import com.torsalio.wml.WmlElement;
import com.torsalio.wml.WmlNames;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The unqualified constants LINE_HEIGHT and TOP_MARGIN come through the implemented interfaces, as
 * the class declares no superclass of its own.
 */
public class WmlRenderer implements TextLayout, ActionCodes, WmlNames {
   /**
    * Asked for a collection after the items vector is cleared, after an image fetch and at the end
    * of layoutCard.
    */
   private Runtime runtime = Runtime.getRuntime();
   /**
    * Right edge for wrapping in layoutText, for centring in addImage and for input field width; it
    * is read once from the home canvas, so a later size change is not seen.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * Pen position shared by every layout method. An x of exactly 2 is the left margin and doubles
    * as the test for an empty line: newLine, layoutText and addImage all branch on cursorX != 2.
    */
   private int cursorX;
   /**
    * Vertical pen position. Text items store it as both their y and their row index, while image
    * items keep their bottom edge in the row index, so the two kinds are compared differently
    * below.
    */
   private int cursorY;
   /**
    * Items of the page being built; renderDeck empties it, or creates it when null, before each
    * layout, and the view is handed this same vector.
    */
   private Vector items = null;
   private jBrowser browser = null;
   private BrowserCanvas view = null;
   private PageItem state = null;
   /**
    * Title passed to the view by renderDeck; readDeckTitle replaces it with the card's attribute
    * 40 or restores this value.
    */
   private String defaultTitle = " jBrowser";
   /**
    * Set once a timer's tag 37 setters have been applied, so a second pass over a tag 29 in the
    * same render skips them. renderCard clears it after each card, and while it is set layoutCard
    * does not reread the title.
    */
   private boolean timerPending = false;
   /**
    * Pool of PageItem objects; every item added to items is popped from here and then reset.
    */
   private ObjectPool itemFactory = null;
   /**
    * Buffers handed to PageFetcher; a fetched image's bytes land in resourceBytes and addImage
    * reads the first rawBytes of them, so each fetch overwrites the previous image data.
    */
   private byte[] resourceBytes = null;
   private char[] resourceChars = null;
   /**
    * True only while navigate runs, which includes every card render it triggers.
    */
   private boolean navigating = false;
   /**
    * Stop request set by setStopped. Each check in navigateToCard and renderDeck consumes it:
    * during navigate on a thread other than the loader it aborts and clears both flags, otherwise
    * it is just cleared.
    */
   private boolean stopped = false;

   /**
    * The canvas sizes are taken once here, so the browser's home canvas must exist before the
    * renderer is built.
    */
   public WmlRenderer(jBrowser browser, ObjectPool itemFactory, Vector items, char[] resourceChars, byte[] resourceBytes) {
      this.browser = browser;
      this.itemFactory = itemFactory;
      this.items = items;
      this.resourceBytes = resourceBytes;
      this.resourceChars = resourceChars;
      this.view = browser.getHomeCanvas();
      this.screenWidth = this.view.getTextWidth();
      this.screenHeight = this.view.getVisibleHeight();
   }

   /**
    * Returns the index of the card shown, -2 when element 0 is not tag 5 or no tag 15 element
    * exists, and -1 when elements is null, access is refused or a named card is missing. Index 0
    * is never a card, because findCardStart starts scanning at 1.
    */
   public int navigate(Vector elements, Vector attributes, String url, boolean goingBack, String queryString) {
      int firstCard = -1;
      this.navigating = true;
      if (elements != null) {
         // A fragment selects a card by name and goes straight to navigateToCard, so the tag 19
         // access rules checked by findCardStart are not applied on this path.
         int hashIndex = url.indexOf('#');
         if (hashIndex < 0) {
            firstCard = this.findCardStart(elements, attributes, url);
            if (firstCard > 0) {
               this.renderCard(elements, firstCard, attributes, url, goingBack, queryString);
            } else if (firstCard == -2) {
               // For -1 checkDeckAccess has already shown any message, so only -2 is reported
               // here.
               this.browser.showError("No card found in WML document");
            }
         } else {
            // The text after '#' may still carry a query suffix, which navigateToCard drops before
            // matching.
            firstCard = this.navigateToCard(url.substring(hashIndex + 1), elements, attributes, url, goingBack, queryString);
         }
      }

      // Reset only after all nested rendering has finished, since renderCard and renderDeck run
      // synchronously inside this call.
      this.navigating = false;
      return firstCard;
   }

   /**
    * Synchronized, and navigateToCard may call back into it from resolveCardEvent or renderDeck on
    * the same thread; Java monitors are reentrant, so such nested renders do not block. The order
    * matters: variables are reset first, entry events run next and may redirect, and only then is
    * the card drawn.
    */
   private synchronized void renderCard(Vector elements, int cardIndex, Vector attributes, String url, boolean goingBack, String queryString) {
      String resetOnExit = HttpUtil.findValue(attributes, cardIndex, 27);
      // Attribute 27 equal to "true" wipes the variables, but only on forward navigation, so
      // returning through history keeps the values set earlier.
      if (!goingBack && resetOnExit != null && resetOnExit.compareTo("true") == 0) {
         HttpUtil.clearVariables();
      }

      int deckStart = -2;
      // resolveCardEvent gives -1 when an event already started another navigation, -2 when the
      // card declares no event, and otherwise an index that renderDeck runs as a deferred task
      // when it is positive.
      deckStart = this.resolveCardEvent(elements, cardIndex, attributes, url, goingBack, queryString);
      if (deckStart == -2) {
         // With nothing declared on the card itself, the first tag 34 element found ahead of the
         // first tag 15 supplies the events instead.
         deckStart = this.findEventTarget(elements, attributes, url, goingBack, queryString);
      }

      // -1 means the page is being replaced by the event's target, so this card is not drawn at
      // all.
      if (deckStart != -1) {
         this.renderDeck(elements, cardIndex, attributes, deckStart, url, goingBack, queryString);
         this.browser.setHistoryNavigation(false);
      }

      // Cleared here so the timer setters of the next card render can run again.
      if (this.timerPending) {
         this.timerPending = false;
      }

   }

   /**
    * Checks entry actions in order: the short forward attribute 29, the short backward attribute
    * 28, then tag 26 children of the card. Going forward with attribute 29 "#next" renders card
    * next and returns -1; a card with only an ontimer child at index 12 returns 12; an
    * onenterforward task that is a tag 29 returns 0, which is above -1, so the card is still
    * drawn.
    */
   private int resolveCardEvent(Vector elements, int cardIndex, Vector attributes, String url, boolean goingBack, String queryString) {
      int firstTimer = -2;
      WmlElement card = (WmlElement)elements.elementAt(cardIndex);
      String onenterForward = HttpUtil.findValue(attributes, cardIndex, 29);
      if (onenterForward != null) {
         onenterForward = HttpUtil.expandVariables(onenterForward);
         // A forward attribute is ignored when going back, so the backward check below still runs.
         if (!goingBack) {
            if (onenterForward.startsWith("#")) {
               this.navigateToCard(onenterForward.substring(1), elements, attributes, url, false, queryString);
            } else {
               // A target without '#' is resolved against the current URL and fetched with GET.
               this.loadUrl(jBrowser.REQUEST_GET, HttpUtil.resolveUrl(url, onenterForward), null);
            }

            // Returning -1 makes renderCard skip drawing this card.
            return -1;
         }
      }

      String onenterBackward = HttpUtil.findValue(attributes, cardIndex, 28);
      if (onenterBackward != null) {
         onenterBackward = HttpUtil.expandVariables(onenterBackward);
         if (goingBack) {
            // History navigation is switched off before the redirect, as it also is after each
            // drawn card.
            this.browser.setHistoryNavigation(false);
            if (onenterBackward.startsWith("#")) {
               this.navigateToCard(onenterBackward.substring(1), elements, attributes, url, false, queryString);
            } else {
               this.loadUrl(jBrowser.REQUEST_GET, HttpUtil.resolveUrl(url, onenterBackward), null);
            }

            return -1;
         }
      }

      // Elements are in document order, so after trackAncestors the stack holds the current
      // element's ancestor chain; once card is no longer on it, the card's subtree has ended.
      Stack path = new Stack();
      this.trackAncestors(path, card);
      int enterForwardElement = -1;
      int enterBackwardElement = -1;
      int elementCount = elements.size();

      for(int idx = cardIndex + 1; idx < elementCount; ++idx) {
         WmlElement node = (WmlElement)elements.elementAt(idx);
         this.trackAncestors(path, node);
         if (!path.contains(card)) {
            break;
         }

         // Only tag 26 elements whose parent is the card itself count; deeper ones are passed
         // over.
         if (node.getTagIndex() == 26 && card.equals(node.getParent())) {
            try {
               String val = HttpUtil.findValue(attributes, idx, 41);
               // A tag 26 without attribute 41 ends the whole scan, so event elements after it on
               // the same card are not seen.
               if (val == null) {
                  break;
               }

               // Entry events only record their index here and their tasks run after the scan, so
               // an ontimer index stored in firstTimer takes precedence over the -1 they set.
               if (val.compareTo("ontimer") != 0) {
                  if (val.compareTo("onenterforward") == 0) {
                     enterForwardElement = idx;
                     // Marks that an entry event applies, moving the result from -2 to -1 unless a
                     // timer index is already stored.
                     if (!goingBack && firstTimer < 0) {
                        firstTimer = -1;
                     }
                  } else if (val.compareTo("onenterbackward") == 0) {
                     enterBackwardElement = idx;
                     if (goingBack && firstTimer < 0) {
                        firstTimer = -1;
                     }
                  }
               } else {
                  // The timer element's index is returned, and renderDeck runs its task once the
                  // tag 35 delay has passed.
                  firstTimer = idx;
                  int nextIdx = idx + 1;
                  if (nextIdx < elementCount) {
                     WmlElement sibling = (WmlElement)elements.elementAt(nextIdx);
                     // A tag 29 directly after the timer applies its consecutive tag 37 elements
                     // immediately, and only once per render because timerPending is then set.
                     if (sibling.getTagIndex() == 29 && !this.timerPending) {
                        this.timerPending = true;

                        for(int k = nextIdx + 1; k < elementCount && ((WmlElement)elements.elementAt(k)).getTagIndex() == 37; ++k) {
                           this.setVariable(elements, k, attributes);
                           nextIdx = k;
                        }
                     }
                  }
               }
            } catch (Exception ex) {
            }
         }
      }

      path.removeAllElements();
      path = null;
      int tryTaskResult;
      if (enterForwardElement != -1 && !goingBack) {
         tryTaskResult = this.performTaskOperation(elements, enterForwardElement, attributes, url, queryString);
         // A task result of -1 means it started navigation and always wins; a result of 0 or more
         // only replaces a value still below zero, so an ontimer index found during the scan is
         // kept.
         if (tryTaskResult == -1 || tryTaskResult > -1 && firstTimer < 0) {
            firstTimer = tryTaskResult;
         }
      } else if (enterBackwardElement != -1 && goingBack) {
         // Cleared before the backward task runs, as for the short backward attribute.
         this.browser.setHistoryNavigation(false);
         tryTaskResult = this.performTaskOperation(elements, enterBackwardElement, attributes, url, queryString);
         if (tryTaskResult == -1 || tryTaskResult > -1 && firstTimer < 0) {
            firstTimer = tryTaskResult;
         }
      }

      return firstTimer;
   }

   /**
    * Returns -2 when no tag 34 element appears before the first tag 15 or before the list ends;
    * otherwise it returns what resolveCardEvent gives for that element.
    */
   private int findEventTarget(Vector elements, Vector attributes, String url, boolean goingBack, String queryString) {
      int timerSlot = -2;
      int sz = elements.size();

      for(int i = 1; i < sz; ++i) {
         int tag = ((WmlElement)elements.elementAt(i)).getTagIndex();
         if (tag == 34) {
            timerSlot = this.resolveCardEvent(elements, i, attributes, url, goingBack, queryString);
            break;
         }

         if (tag == 15) {
            break;
         }
      }

      return timerSlot;
   }

   /**
    * Element 0 must be tag 5 or the deck is rejected with -2. Each tag 19 block goes to
    * checkDeckAccess, whose returned index lets the loop resume after the part it walked, and the
    * first tag 15 after that is the card; a refused check returns -1 at once.
    */
   private int findCardStart(Vector elements, Vector attributes, String urlHint) {
      int rootTag = ((WmlElement)elements.elementAt(0)).getTagIndex();
      if (rootTag != 5) {
         return -2;
      } else {
         int eSize = elements.size();

         for(int i = 1; i < eSize; ++i) {
            int currentTag = ((WmlElement)elements.elementAt(i)).getTagIndex();
            if (currentTag == 19) {
               i = this.checkDeckAccess(elements, i, attributes, urlHint);
               if (i < 0) {
                  return -1;
               }
            } else if (currentTag == 15) {
               return i;
            }
         }

         return -2;
      }
   }

   /**
    * Returns -1 when access is refused, otherwise the index of the accepting tag 11 element or of
    * the last element inside the head, which findCardStart uses to continue. A head with no
    * descendants leaves response at -1, which findCardStart returns as well.
    */
   private int checkDeckAccess(Vector elements, int headIndex, Vector attributes, String urlHint) {
      int response = -1;
      WmlElement head = (WmlElement)elements.elementAt(headIndex);
      Stack path = new Stack();
      this.trackAncestors(path, head);
      int maxIdx = elements.size();

      for(int i = headIndex + 1; i < maxIdx; ++i) {
         WmlElement currentElement = (WmlElement)elements.elementAt(i);
         this.trackAncestors(path, currentElement);
         if (!path.contains(head)) {
            break;
         }

         int tagId = currentElement.getTagIndex();
         // Only tag 11 elements are checked; any other element inside the head just advances
         // response.
         if (tagId != 23 && tagId == 11) {
            // the deck's domain and path restrictions are checked against the requesting URL
            String accessDomain = HttpUtil.findValue(attributes, i, 8);
            String accessPath = HttpUtil.findValue(attributes, i, 33);
            if (accessDomain != null) {
               // With a domain rule the URL must contain a scheme separator, and a URL without one
               // is refused.
               int schPos = urlHint.indexOf("://");
               if (schPos <= -1) {
                  this.browser.showError("The deck cannot be viewed due to access restrictions.");
                  response = -1;
                  break;
               }

               urlHint = urlHint.substring(schPos + 3);
               int firstSlash = urlHint.indexOf('/');
               if (accessPath != null) {
                  if (urlHint.startsWith(accessDomain + accessPath)) {
                     response = i;
                     break;
                  }

                  this.browser.showError("The deck cannot be viewed due to access restrictions.");
                  response = -1;
                  break;
               }

               if (firstSlash > -1) {
                  urlHint = urlHint.substring(0, firstSlash);
               }

               if (urlHint != null && urlHint.compareTo(accessDomain) != 0) {
                  this.browser.showError("The deck cannot be viewed due to access restrictions.");
                  response = -1;
                  break;
               }
            } else if (accessPath != null) {
               int schPos = urlHint.indexOf("://");
               if (schPos > -1) {
                  urlHint = urlHint.substring(schPos + 3);
                  int firstSlash = urlHint.indexOf('/');
                  if (firstSlash > 0) {
                     String pathPart = urlHint.substring(firstSlash);
                     if (pathPart.startsWith(accessPath)) {
                        response = i;
                        break;
                     }

                     this.browser.showError("The deck cannot be viewed due to access restrictions.");
                     response = -1;
                     break;
                  }
               }
            }
         }

         // Reached for every element not decided above, so response follows the walk through the
         // head.
         response = i;
      }

      path = null;
      return response;
   }

   /**
    * Walks the card's subtree once in document order, turns each handled tag into items through
    * the add methods, then lays out the anchor entries. Returns the tag 35 value, or -1 when the
    * card has none. Tags not handled below never enter hierarchy, so an element whose parent is
    * one of them pops the whole stack, card included, and ends the walk at the containment test.
    */
   private int layoutCard(Vector elements, int cardIdx, Vector attributes, String cardUrl, boolean arriving, String queryStr) {
      int deferredTimer = -1;
      WmlElement cardElement = (WmlElement)elements.elementAt(cardIdx);
      Stack hierarchy = new Stack();
      Stack styles = new Stack();
      ViewStyle currentStyle = new ViewStyle();
      int[] anchors = null;
      // The card element is pushed without a style, so hierarchy has one more entry than styles.
      // trackElement therefore only pops styles while styles is non-empty.
      this.trackElement(hierarchy, cardElement, styles);
      // The title is only read when no timer setter has run in this render.
      if (!this.timerPending) {
         this.readDeckTitle(elements, cardIdx, attributes, arriving);
      }

      int maxIndex = elements.size();

      for(int i = cardIdx + 1; i < maxIndex; ++i) {
         WmlElement target = (WmlElement)elements.elementAt(i);
         int elemTag = target.getTagIndex();
         // Tag 0 shares its parent's style object rather than copying it, since it only reads it.
         if (elemTag == 0) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);

            try {
               // Its attribute 0 text is expanded and wrapped as type 0 text with no link.
               String dataTxt = HttpUtil.findValue(attributes, i, 0);
               if (dataTxt != null) {
                  dataTxt = HttpUtil.expandVariablesOrNull(dataTxt);
                  this.addPlainText(dataTxt, style);
               }
            } catch (Exception ex) {
            }
         } else if (elemTag == 35) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            style = new ViewStyle(style);
            styles.push(style);

            try {
               // A non-blank value in the variable named by attribute 26 overrides attribute 0,
               // and that variable is then set to "0". renderDeck sleeps the value times 100 ms,
               // so "25" waits 2.5 seconds. A value that does not parse is printed and leaves
               // deferredTimer as it was; with several tag 35 elements the last parsed one wins.
               String varRef = HttpUtil.findValue(attributes, i, 26);
               String timerValue = HttpUtil.findValue(attributes, i, 0);
               if (varRef != null) {
                  String varTemp = HttpUtil.getVariableOrEmpty(varRef);
                  if (varTemp != null && varTemp.trim().length() > 0) {
                     timerValue = varTemp;
                  }

                  HttpUtil.assignVariable(varRef, "0");
               }

               if (timerValue != null) {
                  deferredTimer = Integer.parseInt(timerValue);
               }
            } catch (Exception ex) {
               System.out.println(" Exception in timer : " + ex);
            }
         } else if (elemTag == 16) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            style = new ViewStyle(style);
            styles.push(style);

            try {
               // Tag 16 indexes are only collected here, the array grows by one copy per entry,
               // and layoutAnchors draws them after the card's content.
               if (anchors == null) {
                  anchors = new int[]{i};
               } else {
                  int[] scratch = anchors;
                  anchors = new int[scratch.length + 1];
                  System.arraycopy(scratch, 0, anchors, 0, scratch.length);
                  anchors[scratch.length] = i;
                  scratch = null;
               }
            } catch (Exception ex) {
            }
         } else if (elemTag == 12) {
            this.trackElement(hierarchy, target, styles);
            // Formatting tags copy the inherited style before adding bits, so the change ends when
            // trackElement pops this element's style.
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            // fontStyle takes the Font style bits and size the Font size
            style.fontStyle |= Font.STYLE_BOLD;
            styles.push(style);
            style = null;
         } else if (elemTag == 13) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.size = Font.SIZE_LARGE;
            styles.push(style);
            style = null;
         } else if (elemTag == 17) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.fontStyle |= Font.STYLE_BOLD | Font.STYLE_ITALIC;
            styles.push(style);
            style = null;
         } else if (elemTag == 32) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.fontStyle |= Font.STYLE_BOLD;
            style.size = Font.SIZE_LARGE;
            styles.push(style);
            style = null;
         } else if (elemTag == 31) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.size = Font.SIZE_SMALL;
            styles.push(style);
            style = null;
         } else if (elemTag == 36) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.fontStyle |= Font.STYLE_UNDERLINED;
            styles.push(style);
            style = null;
         } else if (elemTag == 20) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            style.fontStyle |= Font.STYLE_ITALIC;
            styles.push(style);
            style = null;
         } else if (elemTag == 2 || elemTag == 3) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);

            try {
               StringBuffer dataBuf = new StringBuffer("");
               int anchorIndex = i;
               // Tags 2 and 3 become one item: collectText joins the text of all descendants and
               // the returned index moves i past them, so their own tags and styles are not
               // applied.
               i = this.collectText(hierarchy, elements, i, attributes, dataBuf, styles);
               String dataTxt = dataBuf.toString();
               dataBuf = null;
               dataTxt = HttpUtil.expandVariablesOrNull(dataTxt);
               // Both the item id and the linked element are the tag's own index, not the index of
               // its last descendant.
               this.addStyledText(anchorIndex, dataTxt, elements, anchorIndex, style);
            } catch (Exception ex) {
            }
         } else if (elemTag == 9) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            // Tags 9 and 8 start a new line before their content.
            this.newLine();
         } else if (elemTag == 8) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            this.newLine();
         } else if (elemTag == 7) {
            // Tag 7 only enters the hierarchy and passes its style on unchanged.
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
         } else if (elemTag == 30) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            boolean multiple = false;
            // Attribute 40 is laid out as a line of text before the options; 25 is the multiple
            // flag, 26 and 19 name the value and index variables, and 0 and 18 give their
            // defaults.
            String title = HttpUtil.findValue(attributes, i, 40);
            String multipleAttr = HttpUtil.findValue(attributes, i, 25);
            String varName = HttpUtil.findValue(attributes, i, 26);
            String indexName = HttpUtil.findValue(attributes, i, 19);
            String defaultValue = HttpUtil.findValue(attributes, i, 0);
            String defaultIndex = HttpUtil.findValue(attributes, i, 18);
            if (title != null) {
               title = HttpUtil.expandVariables(title);
               this.newLine();
               this.layoutText(-1, title, 0, null, -1, false, -1, -1, null, null, null, style);
            }

            // Only the text true, in any letter case, selects multiple mode.
            if (multipleAttr != null && multipleAttr.toLowerCase().compareTo("true") == 0) {
               multiple = true;
            }

            // layoutSelect returns the last index of the select subtree, so this loop does not
            // visit the options again.
            i = this.layoutSelect(hierarchy, elements, i, attributes, multiple, varName, defaultValue, indexName, defaultIndex, styles, style);
         } else if (elemTag == 21) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            int rawBytes = 0;

            try {
               String imageSrc = HttpUtil.findValue(attributes, i, 37);
               imageSrc = HttpUtil.resolveUrl(cardUrl, imageSrc);
               StringBuffer imgMimeType = new StringBuffer();

               try {
                  // The byte count stays 0 when nothing usable arrived, and fetch failures are
                  // swallowed and handled the same way.
                  rawBytes = PageFetcher.fetch(imageSrc, this.browser, PageFetcher.MODE_BYTES, imgMimeType, this.resourceChars, this.resourceBytes);
                  this.runtime.gc();
               } catch (Exception ex) {
               }

               if (rawBytes > 0) {
                  String imgMime = null;
                  if (imgMimeType != null) {
                     imgMime = imgMimeType.toString();
                  }

                  // Exceptions from addImage, such as data that Image.createImage cannot decode or
                  // a WBMP for which decodeWbmp returns null, reach the outer catch and show the
                  // alternative text instead.
                  this.addImage(this.resourceBytes, rawBytes, attributes, i, imgMime, style);
               } else {
                  // Attribute 4 is used as the replacement text, with "image" when it is absent.
                  String altTxt = HttpUtil.findValue(attributes, i, 4);
                  if (altTxt == null) {
                     altTxt = "image";
                  }

                  style = this.peekStyle(styles);
                  this.addPlainText(altTxt, style);
               }

               imgMimeType = null;
            } catch (Exception ex) {
               String altTxt = HttpUtil.findValue(attributes, i, 4);
               if (altTxt == null) {
                  altTxt = "image";
               }

               style = this.peekStyle(styles);
               this.addPlainText(altTxt, style);
            }
         } else if (elemTag == 14) {
            this.newLine();
         } else if (elemTag == 15) {
            break;
         } else if (elemTag == 22) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);

            try {
               // Attribute 41 picks the kind, 26 names the variable, 0 is the default text and 11
               // the format string.
               String fieldType = HttpUtil.findValue(attributes, i, 41);
               String fieldName = HttpUtil.findValue(attributes, i, 26);
               String fieldData = HttpUtil.findValue(attributes, i, 0);
               StringBuffer formatRes = null;
               if (fieldData != null && fieldData.length() > 0) {
                  fieldData = HttpUtil.expandVariables(fieldData);
               }

               String layoutSpec = HttpUtil.findValue(attributes, i, 11);
               if (fieldName != null) {
                  // A stored non-empty value overrides the default, so a field shows what its
                  // variable already holds when the card is drawn again.
                  String usrInput = HttpUtil.getVariableOrEmpty(fieldName);
                  if (usrInput != null && usrInput.length() > 0) {
                     fieldData = usrInput;
                  }
               }

               if (fieldData == null) {
                  fieldData = "";
               }

               // A missing kind counts as text, and kinds other than text and password add no
               // item.
               if (fieldType == null || fieldType.compareTo("text") == 0) {
                  this.addInputField(fieldName, fieldData, layoutSpec, 3, elements, i, style);
               } else if (fieldType != null && fieldType.compareTo("password") == 0) {
                  this.addInputField(fieldName, fieldData, layoutSpec, 4, elements, i, style);
               }
            } catch (Exception ex) {
            }
         } else if (elemTag == 1) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = new ViewStyle(this.peekStyle(styles));
            // Attribute 3 sets the alignment on a copied style before the new line, so it applies
            // to this element's content only.
            this.applyAlignment(attributes, i, style, target);
            this.newLine();
            styles.push(style);
         } else if (elemTag == 18) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            this.newLine();
         } else if (elemTag == 6) {
            this.trackElement(hierarchy, target, styles);
            ViewStyle style = this.peekStyle(styles);
            styles.push(style);
            this.newLine();
         }

         // The card's subtree ends once trackElement has popped the card, which is the normal way
         // this loop stops.
         if (!hierarchy.contains(cardElement)) {
            break;
         }
      }

      // Anchor entries come last, starting on a new line, with a fresh default style rather than
      // any inherited one.
      this.layoutAnchors(elements, attributes, anchors, currentStyle, null);
      hierarchy = null;
      styles = null;
      currentStyle = null;
      runtime.gc();
      return deferredTimer;
   }

   /**
    * Moves the pen to the start of the next line, but only when something is on the current one,
    * so repeated calls add no blank lines. If the last item is an image (type 7), the line is
    * measured from its bottom edge: with cursorY 40 and an image ending at 80, the pen moves to 80
    * plus LINE_HEIGHT.
    */
   private void newLine() {
      int sz;
      if (this.items != null && (sz = this.items.size()) > 0) {
         PageItem lastItem = (PageItem)this.items.elementAt(sz - 1);
         if (lastItem.getType() == 7 && this.cursorX != 2) {
            this.cursorY = lastItem.getRowIndex();
         }
      }

      if (this.cursorX != 2) {
         this.cursorX = 2;
         this.cursorY += LINE_HEIGHT;
      }

   }

   /**
    * First come the tag 16 entries after the first tag 34 element ahead of any tag 15, up to that
    * tag 34's next sibling or a tag 15, then the card's own entries in document order. A tag 16
    * directly followed by a tag 24 is never drawn here. An earlier entry is left out when a card
    * entry has the same attribute 26, both being absent also counting as equal, so a card entry
    * with ok hides another entry with ok.
    */
   private void layoutAnchors(Vector elements, Vector attributes, int[] anchors, ViewStyle style, Vector targets) {
      this.newLine();
      int sz = elements.size();

      for(int i = 1; i < sz; ++i) {
         WmlElement e = (WmlElement)elements.elementAt(i);
         int id = e.getTagIndex();
         if (id == 34) {
            WmlElement parent = e.getParent();

            for(int k = i + 1; k < sz; ++k) {
               WmlElement tmp = (WmlElement)elements.elementAt(k);
               if (parent.equals(tmp.getParent())) {
                  break;
               }

               int id2 = tmp.getTagIndex();
               if (id2 == 16) {
                  if (k + 1 < sz && ((WmlElement)elements.elementAt(k + 1)).getTagIndex() == 24) {
                     continue;
                  }

                  String targetRef = HttpUtil.findValue(attributes, k, 26);
                  boolean already = false;
                  if (anchors != null) {
                     // entries already registered on the card are laid out below
                     for(int j = 0; j < anchors.length; ++j) {
                        String other = HttpUtil.findValue(attributes, anchors[j], 26);
                        if (other != null && targetRef != null && other.compareTo(targetRef) == 0 || other == null && targetRef == null) {
                           already = true;
                        }
                     }

                     if (!already) {
                        this.layoutAnchor(elements, k, attributes, targetRef, style, targets);
                     }
                  } else {
                     this.layoutAnchor(elements, k, attributes, targetRef, style, targets);
                  }
               } else if (id2 == 15) {
                  break;
               }
            }
            break;
         }

         if (id == 15) {
            break;
         }
      }

      // An anchor that is the last element of the list is not drawn, because the check for a
      // following tag 24 needs an element after it.
      if (anchors != null) {
         for(int i = 0; i < anchors.length; ++i) {
            int id = anchors[i];
            if (id + 1 < sz) {
               WmlElement tmp = (WmlElement)elements.elementAt(id + 1);
               if (tmp.getTagIndex() != 24) {
                  String targetRef = HttpUtil.findValue(attributes, id, 26);
                  this.layoutAnchor(elements, anchors[i], attributes, targetRef, style, targets);
               }
            }
         }
      }

   }

   /**
    * The label is attribute 20 after expansion, else the target from attribute 26, else attribute
    * 41. It is drawn as type 1 text linked to the anchor's index, and a half-line horizontal gap
    * follows unless the pen is back at the line start.
    */
   private void layoutAnchor(Vector elements, int anchor, Vector attributes, String target, ViewStyle style, Vector items) {
      String text = HttpUtil.expandVariablesOrNull(HttpUtil.findValue(attributes, anchor, 20));
      if (text == null || text.length() <= 0) {
         text = target;
         if (target == null || target.length() <= 0) {
            text = HttpUtil.findValue(attributes, anchor, 41);
         }
      }

      this.addFormattedText(anchor, text, elements, anchor, style);
      if (this.cursorX != 2) {
         this.cursorX += LINE_HEIGHT / 2;
      }

   }

   /**
    * Appends the attribute 0 text of tag 0 descendants of element i. Returns the last descendant's
    * index, or i when there is none. If nothing was collected, attributes 14, 20 and 40 are
    * tried in turn, then "untitled".
    */
   private int collectText(Stack hierarchy, Vector elements, int i, Vector attributes, StringBuffer buf, Stack styles) {
      int lastIndex = i;
      WmlElement card = (WmlElement)elements.elementAt(i);
      Stack attrStack = new Stack();
      this.trackAncestors(attrStack, card);
      int sz = elements.size();

      for(int j = i + 1; j < sz; ++j) {
         WmlElement target = (WmlElement)elements.elementAt(j);
         this.trackAncestors(attrStack, target);
         // The walk ends at the first element outside element i's subtree.
         if (!attrStack.contains(card)) {
            break;
         }

         if (target.getTagIndex() == 0) {
            String val = HttpUtil.findValue(attributes, j, 0);
            val = HttpUtil.expandVariablesOrNull(val);
            buf.append(val);
         }

         // lastIndex follows every descendant, text or not, so callers skip the complete subtree.
         lastIndex = j;
      }

      if (buf.toString().length() == 0) {
         String titleText = HttpUtil.findValue(attributes, i, 14);
         if (titleText != null) {
            buf.append(titleText);
         } else {
            titleText = HttpUtil.findValue(attributes, i, 20);
            if (titleText != null) {
               buf.append(titleText);
            } else {
               titleText = HttpUtil.findValue(attributes, i, 40);
               if (titleText != null) {
                  buf.append(titleText);
               } else {
                  buf.append("untitled");
               }
            }
         }
      }

      attrStack = null;
      return lastIndex;
   }

   /**
    * Runs the task rooted at tIndex by walking its subtree: tag 4 submits, tag 25 applies its tag
    * 37 children and goes back, and tag 29 applies its setters once per render. Returns -1 when it
    * started navigation and 0 otherwise; an exception is printed and the value reached so far is
    * returned.
    */
   public int performTaskOperation(Vector elements, int tIndex, Vector attributes, String url, String queryString) {
      int res = 0;

      try {
         Thread loader = this.browser.getThread();
         WmlElement task = (WmlElement)elements.elementAt(tIndex);
         Stack attrStack = new Stack();
         this.trackAncestors(attrStack, task);
         int sz = elements.size();

         for(int j = tIndex + 1; j < sz; ++j) {
            WmlElement taskItem = (WmlElement)elements.elementAt(j);
            this.trackAncestors(attrStack, taskItem);
            if (!attrStack.contains(task)) {
               break;
            }

            int id = taskItem.getTagIndex();
            if (id == 4) {
               this.submitForm(elements, j, attributes, url, loader, queryString);
               // The walk goes on after a submit, so later children of the task are still
               // processed.
               res = -1;
            } else {
               int nextIdx;
               if (id == 25) {
                  // Every later element whose parent is this tag 25 is checked, up to the end of
                  // the list rather than just the subtree.
                  for(nextIdx = j + 1; nextIdx < sz; ++nextIdx) {
                     WmlElement child = (WmlElement)elements.elementAt(nextIdx);
                     int tagId = child.getTagIndex();
                     if (taskItem.equals(child.getParent()) && tagId == 37) {
                        this.setVariable(elements, nextIdx, attributes);
                     }
                  }

                  // Loading is cleared before goBack, and nothing after the tag 25 in this task is
                  // processed.
                  this.browser.setLoading(false);
                  this.browser.goBack();
                  res = -1;
                  break;
               }

               if (id == 29) {
                  // Setters run only while no timer is pending; they must be direct tag 37
                  // children that follow without a gap, and j moves past them.
                  if (!this.timerPending) {
                     this.timerPending = true;
                     nextIdx = -1;

                     for(int k = j + 1; k < sz; ++k) {
                        WmlElement sibling = (WmlElement)elements.elementAt(k);
                        this.trackAncestors(attrStack, sibling);
                        if (!attrStack.contains(taskItem)) {
                           break;
                        }

                        int childTag = sibling.getTagIndex();
                        if (!taskItem.equals(sibling.getParent()) || childTag != 37) {
                           break;
                        }

                        this.setVariable(elements, k, attributes);
                        j = k;
                     }
                  }

                  res = 0;
               }
            }
         }

         attrStack.removeAllElements();
         attrStack = null;
         return res;
      } catch (Exception ex) {
         System.out.println("Exception in performTaskOperation : " + ex);
         return res;
      }
   }

   /**
    * Builds a request from the task element at j: attribute 14 is the target, 23 the method and 35
    * the referer switch. Parameters come from tag 10 descendants as key=value pairs joined by '&',
    * with only the value URL-encoded, and tag 37 descendants are applied as setters during the
    * same walk, before any request is made.
    */
   private void submitForm(Vector elements, int j, Vector attributes, String url, Thread loader, String queryString) {
      WmlElement form = (WmlElement)elements.elementAt(j);
      String href = HttpUtil.findValue(attributes, j, 14);
      if (href != null) {
         href = HttpUtil.expandVariables(href);
      }

      String method = HttpUtil.findValue(attributes, j, 23);
      if (method != null) {
         method = HttpUtil.expandVariablesOrNull(method);
      }

      String refAttr = HttpUtil.findValue(attributes, j, 35);
      if (refAttr != null) {
         refAttr = HttpUtil.expandVariablesOrNull(refAttr);
      }

      try {
         // With attribute 35 equal to "true", the referer becomes the text of url from the
         // second-to-last character 47 up to the last one, the first of them included; nothing is
         // set when url has fewer than two of them.
         if (refAttr != null && refAttr.compareTo("true") == 0) {
            if (url != null) {
               int lastIndex = url.lastIndexOf(47);
               if (lastIndex > 0) {
                  String tmp = url.substring(0, lastIndex);
                  int tmpIndex = tmp.lastIndexOf(47);
                  if (tmpIndex >= 0) {
                     tmp = tmp.substring(tmpIndex);
                     this.browser.setReferer(tmp);
                  }
               }
            }
         }
      } catch (Exception ex) {
      }

      // An empty method counts as absent, which below means GET.
      if (method == null || method.length() <= 0) {
         method = null;
      }

      WmlElement parent = form;
      StringBuffer parameters = null;
      Stack attrStack = new Stack();
      this.trackAncestors(attrStack, parent);
      int sz = elements.size();

      for(int k = j + 1; k < sz; ++k) {
         WmlElement prev = (WmlElement)elements.elementAt(k);
         this.trackAncestors(attrStack, prev);
         if (!attrStack.contains(parent)) {
            break;
         }

         int id = prev.getTagIndex();
         String sVal;
         if (id == 10) {
            String key = HttpUtil.findValue(attributes, k, 26);
            String val = HttpUtil.findValue(attributes, k, 0);
            // A value starting with $ names a variable whose stored value is sent instead, and a
            // missing value sends an empty string.
            if (val != null && val.startsWith("$")) {
               sVal = val.substring(1);
               val = HttpUtil.getVariableOrEmpty(sVal);
            } else if (val == null) {
               val = "";
            }

            // Entries with no key are left out, and the first kept one opens the buffer without a
            // leading '&'.
            if (key != null && key.length() > 0) {
               key = HttpUtil.expandVariables(key);
               val = HttpUtil.expandVariables(val);
               if (parameters == null) {
                  parameters = new StringBuffer();
               } else {
                  parameters.append('&');
               }

               parameters.append(key);
               parameters.append('=');
               parameters.append(HttpUtil.urlEncode(val));
            }
         } else if (id == 37) {
            this.setVariable(elements, k, attributes);
         }
      }

      // A '#' target jumps to a card in this deck after the setters above have run, and no request
      // is made.
      if (href != null && href.startsWith("#")) {
         this.navigateToCard(href.substring(1), elements, attributes, url, false, queryString);
         return;
      }

      String targetUrl = HttpUtil.resolveUrl(url, href);
      // Method names compare case-sensitively: "post" posts the parameters or an empty body, null
      // or "get" uses GET, and any other value, such as "POST", loads nothing.
      if (method != null && method.compareTo("get") != 0) {
         if (method.compareTo("post") == 0) {
            if (parameters != null) {
               this.loadUrl(jBrowser.REQUEST_POST, targetUrl, parameters.toString());
               parameters = null;
            } else {
               this.loadUrl(jBrowser.REQUEST_POST, targetUrl, "");
            }
         }
      } else {
         StringBuffer tmpBuf = new StringBuffer();
         String tmpStr = null;
         if (parameters != null && parameters.length() > 0) {
            if (targetUrl.indexOf('?') > 0) {
               tmpBuf.append(targetUrl);
               tmpBuf.append('&');
               tmpBuf.append(parameters.toString());
            } else {
               tmpBuf.append(targetUrl);
               tmpBuf.append('?');
               tmpBuf.append(parameters.toString());
            }

            parameters = null;
         } else {
            tmpBuf.append(targetUrl);
         }

         tmpStr = tmpBuf.toString();
         tmpBuf = null;
         this.loadUrl(jBrowser.REQUEST_GET, tmpStr, null);
      }

      attrStack.removeAllElements();
      attrStack = null;
   }

   /**
    * Attribute 26 names the variable and attribute 0 gives the value; a value of $other copies the
    * variable other, and a missing value becomes an empty string. Any exception is ignored, so a
    * failing setter is skipped silently.
    */
   private void setVariable(Vector elements, int j, Vector attributes) {
      try {
         String name = HttpUtil.findValue(attributes, j, 26);
         String val = HttpUtil.findValue(attributes, j, 0);
         String tmpStr;
         if (name != null) {
            if (val != null && val.startsWith("$")) {
               tmpStr = val.substring(1);
               val = HttpUtil.getVariableOrEmpty(tmpStr);
            } else if (val == null) {
               val = "";
            }
         }

         HttpUtil.setVariable(name, val);
      } catch (Exception ex) {
      }

   }

   public int navigateToCard(String cardName, Vector elements, Vector attributes, String url, boolean goingBack, String queryString) {
      int returnIndex = -1;
      // During navigate a pending stop aborts only when this runs on a thread other than the
      // browser's loader thread; in every other case the stop flag is just consumed.
      if (this.navigating && this.stopped) {
         Thread loader = this.browser.getThread();
         Thread current = Thread.currentThread();
         if (loader != null && current != null && loader != current) {
            this.stopped = false;
            this.navigating = false;
            return returnIndex;
         }
      } else if (this.stopped) {
         this.stopped = false;
      }

      try {
         int anchorIndex = -1;
         int queryPos = cardName.indexOf('?');
         if (queryPos > 0) {
            cardName = cardName.substring(0, queryPos);
         }

         int elementCount = elements.size();

         for(int j = 1; j < elementCount; ++j) {
            WmlElement el = (WmlElement)elements.elementAt(j);
            if (el.getTagIndex() == 15) {
               String card = HttpUtil.findValue(attributes, j, 17);
               if (card != null && card.compareTo(cardName) == 0) {
                  String origUrl = url;
                  if (origUrl != null) {
                     int anchrPos = origUrl.indexOf('#');
                     if (anchrPos < 0) {
                        origUrl = origUrl + "#" + cardName;
                     } else {
                        String tmpUrl = origUrl.substring(0, anchrPos + 1);
                        origUrl = tmpUrl + cardName;
                     }
                  }

                  // History is pushed before rendering, and renderCard may itself navigate again
                  // and push another entry.
                  this.browser.pushHistory(origUrl, queryString);
                  this.renderCard(elements, j, attributes, origUrl, goingBack, queryString);
                  return j;
               }
            }
         }

         this.browser.showError("card : " + cardName + " not found in the wml document");
         return returnIndex;
      } catch (Exception ex) {
         System.out.println("Exception in interCardNavigation : " + ex);
         return returnIndex;
      }
   }

   /**
    * Only a tag 15 element changes the title; an empty or missing attribute 40 restores the
    * default title.
    */
   private void readDeckTitle(Vector elements, int j, Vector attributes, boolean goingBack) {
      WmlElement card = (WmlElement)elements.elementAt(j);
      int id = card.getTagIndex();
      if (id == 15) {
         String title = HttpUtil.findValue(attributes, j, 40);
         if (title != null && title.length() >= 1) {
            this.defaultTitle = title;
         } else {
            this.defaultTitle = " jBrowser";
         }

      }
   }

   public String resolveUrl(String baseUrl, String url) {
      return HttpUtil.resolveUrl(baseUrl, url);
   }

   /**
    * Clears the browser's thread and loading flag before handing the request over. requestType is
    * REQUEST_GET for GET and REQUEST_POST for POST with data.
    */
   private void loadUrl(int requestType, String url, String data) {
      this.browser.setThread(null);
      this.browser.setLoading(false);
      this.browser.loadUrl(requestType, url, data);
   }

   /**
    * The flag is read and reset by the next stop check in navigateToCard or renderDeck.
    */
   public void setStopped(boolean val) {
      this.stopped = val;
   }

   /**
    * Shows a single image of the given MIME type as the whole page.
    */
   public void loadDeck(String contentType, byte[] bytes, int len) {
      if (this.items != null) {
         this.items.removeAllElements();
         runtime.gc();
      }

      // Starts at TOP_MARGIN, one line higher than renderDeck does, and leaves the view's
      // selection as it is.
      this.cursorX = 2;
      this.cursorY = TOP_MARGIN;
      try {
         // addImage adds nothing for a null contentType, which leaves the page empty.
         this.addImage(bytes, len, null, -1, contentType, new ViewStyle());
      } catch (Exception ex) {
         // Data that does not decode shows the alt text an inline image falls back to.
         this.addPlainText("image", new ViewStyle());
      }
      this.view.showPage(this.items, 0, " jBrowser");
   }

   /**
    * Draws the card and then handles its timer: layoutCard returns the tag 35 value, and when it
    * is positive the calling thread sleeps that many tenths of a second after showPage, so the
    * page is visible while waiting. A positive deferred index then runs that task, otherwise the
    * card's attribute 31 target is followed.
    */
   private void renderDeck(Vector elements, int cardIdx, Vector attributes, int deferred, String cardUrl, boolean arriving, String queryString) {
      if (this.navigating && this.stopped) {
         Thread loader = this.browser.getThread();
         Thread currentThread = Thread.currentThread();
         if (loader != null && currentThread != null && loader != currentThread) {
            this.stopped = false;
            this.navigating = false;
            return;
         }
      } else if (this.stopped) {
         this.stopped = false;
      }

      if (this.items != null) {
         this.view.clearSelection();
         this.items.removeAllElements();
         runtime.gc();
      } else {
         this.items = new Vector();
      }

      this.cursorX = 2;
      // Content starts one line below the top margin.
      this.cursorY = TOP_MARGIN + LINE_HEIGHT;
      this.view.getFont();
      int interval = this.layoutCard(elements, cardIdx, attributes, cardUrl, arriving, queryString);
      int sz = this.items.size();

      for(int i = 0; i < sz; ++i) {
         PageItem item = (PageItem)this.items.elementAt(i);
         this.itemFactory.push(item);
         item = null;
      }

      this.view.showPage(this.items, 0, this.defaultTitle);
      if (interval > 0) {
         // deferred is an ontimer index from resolveCardEvent; 0 and negative values fall through
         // to the card's own attribute 31 target.
         if (deferred > 0) {
            Thread loader = this.browser.getThread();

            try {
               Thread.sleep(interval * 100);
            } catch (Exception ex) {
            }

            // A stop requested during the sleep is honoured the same way as at entry, before the
            // task runs.
            if (this.navigating && this.stopped) {
               Thread currentThread = Thread.currentThread();
               if (loader != null && currentThread != null && loader != currentThread) {
                  this.stopped = false;
                  this.navigating = false;
                  return;
               }
            } else if (this.stopped) {
               this.stopped = false;
            }

            this.performTaskOperation(elements, deferred, attributes, cardUrl, queryString);
         } else {
            String destUrl = HttpUtil.findValue(attributes, cardIdx, 31);
            if (destUrl != null) {
               destUrl = HttpUtil.expandVariables(destUrl);
               Thread loader = this.browser.getThread();
               // Without a loader thread the card's timed target is not followed.
               if (loader == null) {
                  return;
               }

               try {
                  Thread.sleep(interval * 100);
               } catch (Exception ex) {
               }

               // '#' targets render another card of this deck; other targets are resolved against
               // the card URL and loaded with GET.
               if (destUrl.startsWith("#")) {
                  this.navigateToCard(destUrl.substring(1), elements, attributes, cardUrl, false, queryString);
               } else {
                  this.loadUrl(jBrowser.REQUEST_GET, HttpUtil.resolveUrl(cardUrl, destUrl), null);
               }
            }
         }
      }

   }

   /**
    * Lays out the select element at j and sets up its variables. varName and indexName get a
    * value before any option is drawn. An empty variable takes the expanded default; a non-empty
    * one becomes the value matched against. multiple is the element's attribute 25 being "true".
    * Returns the last index of the subtree.
    */
   private int layoutSelect(Stack hierarchy, Vector elements, int j, Vector attributes, boolean multiple, String varName, String defaultValue, String indexName, String defaultIndex, Stack styles, ViewStyle style) {
      boolean createVar = false;
      if (varName != null) {
         String val = HttpUtil.getVariableOrEmpty(varName);
         if (val == null || val.length() <= 0) {
            if (defaultValue != null) {
               defaultValue = HttpUtil.expandVariables(defaultValue);
            } else if (!multiple && indexName == null) {
               defaultValue = "";
               // A single select with no index variable and no default takes the first direct
               // option's value as its default below, so that option matches in matchesSelection.
               createVar = true;
            } else {
               defaultValue = "";
            }

            HttpUtil.assignVariable(varName, defaultValue);
         } else {
            defaultValue = val;
         }
      }

      if (indexName != null) {
         String val = HttpUtil.getVariableOrEmpty(indexName);
         if (val == null || val.length() <= 0) {
            if (defaultIndex != null) {
               defaultIndex = HttpUtil.expandVariables(defaultIndex);
            } else {
               defaultIndex = "";
            }

            HttpUtil.assignVariable(indexName, defaultIndex);
         } else {
            defaultIndex = val;
         }
      }

      int lastIndex = j + 1;
      int optgroup = 0;
      int option = 0;
      int i = -1;
      WmlElement select = (WmlElement)elements.elementAt(j);
      Stack attrStack = new Stack();
      this.trackAncestors(attrStack, select);
      int sz = elements.size();

      for(int k = j + 1; k < sz; ++k) {
         WmlElement target = (WmlElement)elements.elementAt(k);
         this.trackAncestors(attrStack, target);
         if (!attrStack.contains(select)) {
            break;
         }

         int id = target.getTagIndex();
         // Each tag 27 group gets the next group number from 1 and numbers its own options from 1;
         // options directly under the select use group 0 and their own count.
         if (id == 27) {
            ++optgroup;
            k = this.layoutOptgroup(hierarchy, elements, k, attributes, multiple, optgroup, varName, defaultValue, indexName, defaultIndex, styles, style);
         } else if (id == 28) {
            if (option == 0 && createVar) {
               String val = HttpUtil.findValue(attributes, k, 0);
               if (val == null) {
                  defaultValue = "";
               } else {
                  defaultValue = HttpUtil.expandVariables(val);
               }
            }

            ++option;
            k = this.layoutOption(hierarchy, elements, k, attributes, multiple, 0, option, varName, defaultValue, indexName, defaultIndex, styles, style);
         }

         lastIndex = k;
      }

      attrStack = null;
      // Walks back from the last item through the trailing run of type 5 items. If one of them is
      // already marked checked, nothing is selected. Option numbers restart at 1 in each group, so
      // the depth-1 item found is the first option of the last run walked. Index 0 is never
      // examined.
      if (!multiple) {
         i = -1;
         int size;
         if (this.items != null && (size = this.items.size()) > 0) {
            // without a selected option, the item of the first option gets selected
            for(int id = size - 1; id > 0; --id) {
               PageItem item = (PageItem)this.items.elementAt(id);
               int itemType = item.getType();
               if (itemType != 5 || item.isChecked()) {
                  break;
               }

               int depth = item.getDepth();
               if (depth == 1) {
                  item.setChecked(true);
                  break;
               }
            }
         }
      }

      return lastIndex;
   }

   /**
    * Draws attribute 40 as a text line, then each tag 28 up to the group's next sibling, numbering
    * options from 1; the returned index lets layoutSelect continue after the group.
    */
   private int layoutOptgroup(Stack hierarchy, Vector elements, int j, Vector attributes, boolean multiple, int groupId, String varName, String defaultValue, String indexName, String defaultIndex, Stack styles, ViewStyle style) {
      int lastIndex = j + 1;
      WmlElement optgroup = (WmlElement)elements.elementAt(j);
      String title = HttpUtil.findValue(attributes, j, 40);
      if (title != null) {
         title = HttpUtil.expandVariables(title);
         this.newLine();
         this.layoutText(-1, title, 0, null, -1, false, -1, -1, null, null, null, style);
      }

      WmlElement parent = optgroup.getParent();
      int option = 0;
      int sz = elements.size();

      for(int k = j + 1; k < sz; ++k) {
         WmlElement child = (WmlElement)elements.elementAt(k);
         if (parent.equals(child.getParent())) {
            break;
         }

         int id = child.getTagIndex();
         if (id == 28) {
            ++option;
            k = this.layoutOption(hierarchy, elements, k, attributes, multiple, groupId, option, varName, defaultValue, indexName, defaultIndex, styles, style);
         }

         lastIndex = k;
      }

      return lastIndex;
   }

   /**
    * Lays out one tag 28 element inside a select as a type 6 item when multiple is true and as
    * type 5 otherwise. Its label comes from collectText. Its value is attribute 0 after variable
    * expansion. Returns the last index of its subtree so the caller skips the consumed children.
    */
   private int layoutOption(Stack hierarchy, Vector elements, int j, Vector attributes, boolean multiple, int group, int option, String varName, String defaultValue, String indexName, String defaultIndex, Stack styles, ViewStyle style) {
      StringBuffer sBuf = new StringBuffer("");
      int endIdx = this.collectText(hierarchy, elements, j, attributes, sBuf, styles);
      String label = sBuf.toString();
      sBuf = null;
      String value = HttpUtil.findValue(attributes, j, 0);
      if (value != null) {
         value = HttpUtil.expandVariables(value);
      }

      Font currentFont = this.view.getFont();
      // Each option starts on a fresh line, indented from the margin by the font height.
      if (this.cursorX != 2) {
         this.cursorY += LINE_HEIGHT;
      }

      this.cursorX = 2 + currentFont.getHeight();
      int lastOption = -1;
      int itemType;
      if (multiple) {
         itemType = 6;
      } else {
         itemType = 5;
      }

      try {
         // Both branches lay out the same label and differ only in the selected flag passed on.
         if (this.matchesSelection(option, value, varName, defaultValue, indexName, defaultIndex)) {
            this.layoutText(j, label, itemType, elements, j, true, group, option, varName, indexName, value, style);
         } else {
            this.layoutText(j, label, itemType, elements, j, false, group, option, varName, indexName, value, style);
         }
      } catch (Exception ex) {
      }

      return endIdx;
   }

   /**
    * True when this option is part of the current selection. The index variable indexName is
    * checked first, using option numbers. Then varName is checked, using option values. A
    * non-empty variable takes precedence, and the default (defaultIndex or defaultValue) is
    * consulted only when the variable is empty or unset. For example, an index value "1;3" matches
    * options 1 and 3.
    */
   private boolean matchesSelection(int option, String value, String varName, String defaultValue, String indexName, String defaultIndex) {
      String updateValue = null;

      try {
         String sVal;
         if (indexName != null) {
            sVal = null;
            updateValue = HttpUtil.getVariable(indexName);
            if (updateValue != null && updateValue.length() > 0) {
               // Option numbers are compared as decimal text, so option 3 matches the token 3.
               sVal = "" + option;
               if (this.containsToken(updateValue, sVal)) {
                  return true;
               }
            } else if (defaultIndex != null && defaultIndex.length() >= 1) {
               sVal = "" + option;
               if (this.containsToken(defaultIndex, sVal)) {
                  return true;
               }
            }

            sVal = null;
         }

         updateValue = null;
         if (varName != null) {
            updateValue = HttpUtil.getVariable(varName);
            if (updateValue != null && updateValue.length() > 0) {
               if (this.containsToken(updateValue, value)) {
                  return true;
               }
            } else if (defaultValue != null && defaultValue.length() >= 1 && this.containsToken(defaultValue, value)) {
               return true;
            }

            updateValue = null;
         }
      } catch (Exception ex) {
      }

      return false;
   }

   /**
    * Exact membership in a semicolon-separated list: 1;2;3 with 2 finds ;2; inside, 12;3 with 2 is
    * false because every test needs a whole token, and 3 with 3 is true. A null token gives false;
    * container must not be null, which the callers check.
    */
   private boolean containsToken(String container, String token) {
      if (token == null) {
         return false;
      } else {
         int tokenPos = container.indexOf(';');
         if (tokenPos < 0) {
            if (container.compareTo(token) == 0) {
               return true;
            }

            return false;
         } else if (container.startsWith(token + ";")) {
            return true;
         } else if (container.endsWith(";" + token)) {
            return true;
         } else {
            return container.indexOf(";" + token + ";") > 0;
         }
      }
   }

   /**
    * Keeps hierarchy as the chain of open elements ending at target's parent, then pushes target.
    * Each popped element also pops one style from styles while it still has entries, so a closed
    * element's style is no longer inherited. The caller pushes target's own style afterwards. If
    * target's parent is not on the stack at all, the stack is emptied before the push.
    */
   private void trackElement(Stack hierarchy, WmlElement target, Stack styles) {
      int trackSize = hierarchy.size();
      int styleSize = styles.size();
      if (trackSize > 0) {
         WmlElement top = (WmlElement)hierarchy.peek();
         WmlElement parent = target.getParent();

         while(!top.equals(parent)) {
            top = (WmlElement)hierarchy.pop();
            if (styleSize > 0) {
               styles.pop();
               --styleSize;
            }

            --trackSize;
            if (trackSize <= 0) {
               break;
            }

            top = (WmlElement)hierarchy.peek();
         }
      }

      hierarchy.push(target);
   }

   /**
    * Same walk as trackElement without styles, so afterwards the stack is target's ancestor chain
    * plus target and contains(root) tells whether target lies inside root's subtree. Example: with
    * [card, p] and a target whose parent is card, p is popped and the result is [card, target].
    * Elements must come in document order for this to hold.
    */
   private void trackAncestors(Stack hierarchy, WmlElement target) {
      int trackSize = hierarchy.size();
      if (trackSize > 0) {
         WmlElement top = (WmlElement)hierarchy.peek();
         WmlElement parent = target.getParent();

         while(!top.equals(parent)) {
            top = (WmlElement)hierarchy.pop();
            --trackSize;
            if (trackSize <= 0) {
               break;
            }

            top = (WmlElement)hierarchy.peek();
         }
      }

      hierarchy.push(target);
   }

   /**
    * An empty style stack yields a fresh default style; otherwise the top object itself is
    * returned, so callers that change it copy it first.
    */
   private ViewStyle peekStyle(Stack styles) {
      return styles.size() > 0 ? (ViewStyle)styles.peek() : new ViewStyle();
   }

   /**
    * Attribute 3 of center gives mode 1 and right gives mode 2; any other value, or none, keeps
    * the mode copied from the parent.
    */
   private void applyAlignment(Vector attributes, int j, ViewStyle style, WmlElement card) {
      String align = HttpUtil.findValue(attributes, j, 3);
      if (align != null) {
         if (align.compareTo("center") == 0) {
            style.mode = 1;
         } else if (align.compareTo("right") == 0) {
            style.mode = 2;
         }
      }

   }

   /**
    * Reads a WBMP: the first two bytes are skipped, then width and height follow as integers with
    * 7 bits per byte, where a set top bit means more bytes follow. Example: bytes 0x81 0x00 give
    * (1 << 7) | 0 = 128. Returns null for 4 bytes or fewer, for a header that runs past length, or
    * for data too short for the announced size.
    */
   private Image decodeWbmp(byte[] buffer, int length) {
      Image retVal = null;
      if (length > 4) {
         int pos = 2;
         int widthAcc = 0;
         int heightAcc = 0;

         // width and height are multi-byte integers with 7 bits per byte
         while(pos < length && (buffer[pos] & 128) == 128) {
            widthAcc = (widthAcc | buffer[pos++] & 127) << 7;
         }

         if (pos >= length) {
            return retVal;
         }

         int imgWidth = widthAcc | buffer[pos++] & 127;

         while(pos < length && (buffer[pos] & 128) == 128) {
            heightAcc = (heightAcc | buffer[pos++] & 127) << 7;
         }

         if (pos >= length) {
            return retVal;
         }

         int imgHeight = heightAcc | buffer[pos++] & 127;
         int colIndx = 0;
         int rowIndx = 0;
         // Each row is padded to whole bytes: a width of 10 needs 2 bytes per row, with the last 6
         // bits unused.
         int imgWidthBytes = imgWidth / 8;
         if (imgWidth - imgWidthBytes * 8 > 0) {
            ++imgWidthBytes;
         }

         // the image data must hold every row that the header announces
         if (imgWidth <= 0 || imgHeight <= 0 || (long)imgWidthBytes * (long)imgHeight > (long)(length - pos)) {
            return retVal;
         }

         retVal = Image.createImage(imgWidth, imgHeight);
         Graphics offGraphics = retVal.getGraphics();
         offGraphics.setColor(0x00FFFFFF);
         offGraphics.fillRect(0, 0, imgWidth, imgHeight);
         offGraphics.setColor(0);

         try {
            int dataPos = pos;

            for(int row = 0; row < imgHeight; ++row) {
               colIndx = 0;

               // Bits are read from the most significant one down, one byte per 8 columns.
               for(int col = 0; col < imgWidth; col += 8) {
                  byte b = buffer[dataPos++];

                  for(int j = 0; j < 8 && j + col < imgWidth; ++j) {
                     // A clear bit is drawn black on the white background, one pixel.
                     if ((b & 1 << 7 - j) == 0) {
                        offGraphics.drawLine(colIndx, rowIndx, colIndx, rowIndx);
                     }

                     ++colIndx;
                  }
               }

               ++rowIndx;
            }

            return retVal;
         } catch (Exception ex) {
            return retVal;
         }
      } else {
         return retVal;
      }
   }

   /**
    * Places a decoded image at the pen and advances cursorX by its width plus 5; nothing is added
    * when mimeType is null. WBMP data goes through decodeWbmp and anything else through
    * Image.createImage, which throws on data it cannot decode, and a null from decodeWbmp makes
    * getWidth throw; both exceptions are left to the caller.
    */
   private void addImage(byte[] buffer, int length, Vector attributes, int j, String mimeType, ViewStyle style) {
      if (mimeType != null) {
         int imgWidth = -1;
         int imgHeight = -1;
         Image image = null;
         if (mimeType.compareTo("image/vnd.wap.wbmp") == 0) {
            image = this.decodeWbmp(buffer, length);
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
         } else {
            image = Image.createImage(buffer, 0, length);
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
         }

         String drawAlign = "left";
         String align = HttpUtil.findValue(attributes, j, 3);
         // A centred image gets a line of its own: with screenWidth 120 and width 40 it starts at
         // x 42, and the pen then moves below it by its height plus LINE_HEIGHT; a wider image
         // stays at the pen's x.
         if (align != null && align.compareTo("center") == 0) {
            this.newLine();
            if (imgWidth <= this.screenWidth) {
               this.cursorX = 2 + (this.screenWidth - imgWidth) / 2;
            }

            if (image != null) {
               PageItem item = (PageItem)this.itemFactory.pop();
               item.reset(-1, 7, this.cursorX, this.cursorY, image, style, this.cursorX + imgWidth, this.cursorY + imgHeight, 0, 0);
               this.items.addElement(item);
               item = null;
            }

            this.cursorX = 2;
            this.cursorY += LINE_HEIGHT + imgHeight;
            return;
         }

         // An image that would cross the right edge wraps unless it already starts a line. After a
         // text item the pen moves one line down; after an image it also moves past that image, so
         // one from y 40 to 70 adds LINE_HEIGHT plus 30. After any other item type the pen is left
         // where it is.
         if (this.cursorX + imgWidth > this.screenWidth && this.cursorX != 2) {
            // the image does not fit on the current line
            int sz;
            if (this.items != null && (sz = this.items.size()) > 0) {
               PageItem last = (PageItem)this.items.elementAt(sz - 1);
               int id = last.getType();
               if (id != 0 && id != 1) {
                  if (id == 7) {
                     int yPos = last.getRowIndex() - last.getY();
                     this.cursorX = 2;
                     this.cursorY += LINE_HEIGHT + yPos;
                  }
               } else {
                  this.cursorX = 2;
                  this.cursorY += LINE_HEIGHT;
               }
            }
         } else if (this.cursorX != 2) {
            // the image shares the line with earlier items, whose positions are adjusted to its height
            int sz;
            if (this.items != null && (sz = this.items.size()) > 0) {
               PageItem last = (PageItem)this.items.elementAt(sz - 1);
               last.getY();
               ViewStyle lastStyle = last.getStyle();
               if (lastStyle != null) {
                  Font.getFont(lastStyle.face, lastStyle.fontStyle, lastStyle.size);
               }

               // Images on one line share a bottom edge. With a previous image from 40 to 70 and
               // the pen at 40, a new image 20 high moves the pen to 50 so both end at 70, while
               // one 50 high first shifts the line's items down by 20, to end at 90, and keeps the
               // pen at 40.
               int id = last.getType();
               if (id != 0 && id != 1) {
                  if (id == 7) {
                     int top = last.getY();
                     int bottom = last.getRowIndex();
                     int prevHeight = bottom - top;
                     int lineBottom = bottom;
                     if (imgHeight > prevHeight) {
                        int maxHeight = LINE_HEIGHT;
                        int k;

                        // Walks back over the items whose bottom equals this line's bottom, an
                        // image's row index or a text item's y, and keeps the tallest image
                        // height, at least LINE_HEIGHT.
                        for(k = sz - 1; k >= 0; --k) {
                           PageItem prev = (PageItem)this.items.elementAt(k);
                           int prevType = prev.getType();
                           int prevY = prev.getY();
                           if (prevType == 7) {
                              int prevBottom = prev.getRowIndex();
                              prevY = prevBottom;
                              if (prevY != lineBottom) {
                                 break;
                              }

                              int itemHeight = prevBottom - prev.getY();
                              if (itemHeight > maxHeight) {
                                 maxHeight = itemHeight;
                              }
                           }

                           if (prevY != lineBottom) {
                              break;
                           }
                        }

                        if (maxHeight <= imgHeight) {
                           for(int m = k + 1; m < sz; ++m) {
                              PageItem moved = (PageItem)this.items.elementAt(m);
                              int movedType = moved.getType();
                              if (movedType != 0 && movedType != 1) {
                                 if (movedType == 7) {
                                    int movedY = moved.getY();
                                    int movedBottom = moved.getRowIndex();
                                    moved.setY(movedY + imgHeight - maxHeight);
                                    moved.setRowIndex(movedBottom + imgHeight - maxHeight);
                                 }
                              } else {
                                 moved.setY(moved.getY() + imgHeight - maxHeight);
                                 moved.setRowIndex(moved.getRowIndex() + imgHeight - maxHeight);
                              }
                           }

                           this.cursorY = this.cursorY + prevHeight - maxHeight;
                        } else {
                           this.cursorY = this.cursorY + prevHeight - imgHeight;
                        }
                     } else {
                        this.cursorY += prevHeight - imgHeight;
                     }
                  }
               } else {
                  // After text, that text item's y is the line's bottom. With LINE_HEIGHT 12 and
                  // text at y 40, an image 30 high shifts the line's items to 58 and is placed
                  // from 28 to 58, while one 10 high is placed from 30 to 40.
                  ViewStyle textStyle = last.getStyle();
                  if (textStyle != null) {
                     Font.getFont(textStyle.face, textStyle.fontStyle, textStyle.size).getBaselinePosition();
                     int lineY = this.cursorY;
                     if (imgHeight > LINE_HEIGHT) {
                        int maxHeight = LINE_HEIGHT;
                        int k;

                        for(k = sz - 1; k >= 0; --k) {
                           PageItem prev = (PageItem)this.items.elementAt(k);
                           int prevType = prev.getType();
                           int prevY = prev.getY();
                           if (prevType == 7) {
                              int prevBottom = prev.getRowIndex();
                              prevY = prevBottom;
                              if (prevY != lineY) {
                                 break;
                              }

                              int itemHeight = prevBottom - prev.getY();
                              if (itemHeight > maxHeight) {
                                 maxHeight = itemHeight;
                              }
                           }

                           if (prevY != lineY) {
                              break;
                           }
                        }

                        if (maxHeight <= imgHeight) {
                           for(int m = k + 1; m < sz; ++m) {
                              PageItem moved = (PageItem)this.items.elementAt(m);
                              int movedType = moved.getType();
                              if (movedType != 0 && movedType != 1) {
                                 if (movedType == 7) {
                                    int movedY = moved.getY();
                                    int movedBottom = moved.getRowIndex();
                                    moved.setY(movedY - maxHeight + imgHeight);
                                    moved.setRowIndex(movedBottom - maxHeight + imgHeight);
                                 }
                              } else {
                                 moved.setY(moved.getY() - maxHeight + imgHeight);
                                 moved.setRowIndex(moved.getRowIndex() - maxHeight + imgHeight);
                              }
                           }

                           this.cursorY -= maxHeight;
                        } else {
                           this.cursorY -= imgHeight;
                        }
                     } else {
                        this.cursorY -= imgHeight;
                     }
                  }
               }
            }
         } else if (this.cursorX == 2 && imgHeight < LINE_HEIGHT) {
            // At a line start a short image is lowered so it ends LINE_HEIGHT below the old pen:
            // with LINE_HEIGHT 12 and a height of 8 it moves down 4.
            this.cursorY += LINE_HEIGHT - imgHeight;
         }

         if (image != null) {
            PageItem item = (PageItem)this.itemFactory.pop();
            item.reset(-1, 7, this.cursorX, this.cursorY, image, style, this.cursorX + imgWidth, this.cursorY + imgHeight, 0, 0);
            this.items.addElement(item);
            item = null;
         }

         // The pen stays at the image's top, and the 5 pixel gap separates the next item; text
         // laid out next first drops to the image's bottom in layoutText.
         this.cursorX += imgWidth;
         this.cursorX += 5;
      }

   }

   /**
    * Type 0 text with no link; any layout exception is swallowed.
    */
   private void addPlainText(String buf, ViewStyle style) {
      try {
         this.layoutText(-1, buf, 0, null, -1, false, -1, -1, null, null, null, style);
      } catch (Exception ex) {
      }
   }

   /**
    * Type 1 text linked to element j, with layout exceptions swallowed.
    */
   private void addStyledText(int itemId, String data, Vector elements, int j, ViewStyle style) {
      try {
         this.layoutText(itemId, data, 1, elements, j, false, -1, -1, null, null, null, style);
      } catch (Exception ex) {
      }
   }

   /**
    * Same as addStyledText except that exceptions propagate to the caller.
    */
   private void addFormattedText(int itemId, String data, Vector elements, int j, ViewStyle style) {
      this.layoutText(itemId, data, 1, elements, j, false, -1, -1, null, null, null, style);
   }

   /**
    * Adds one field item of type 3 on its own line, two line heights tall and as wide as the
    * screen, and stores value in the named variable. The pen ends two lines lower at the margin,
    * plus a 5 pixel gap.
    */
   private void addInputField(String name, String value, String format, int type, Vector elements, int j, ViewStyle style) {
      char[] text = value.toCharArray();
      if (text.length <= 0) {
         // an empty field shows the escaped characters of its format
         StringBuffer formatRes = new StringBuffer();
         if (format != null) {
            char[] drawFormat = format.toCharArray();

            for(int k = 0; k < drawFormat.length; ++k) {
               // Each backslash keeps only the character after it and every other format character
               // is dropped, so a format of \(NNN\) shows () in an empty field.
               if (drawFormat[k] == '\\') {
                  if (k + 1 < drawFormat.length) {
                     formatRes.append(drawFormat[k + 1]);
                  }

                  ++k;
               }
            }

            if (formatRes.length() > 0) {
               text = formatRes.toString().toCharArray();
               formatRes = null;
            }
         }

         formatRes = null;
      }

      this.newLine();
      Font currentFont = this.view.getFont();
      int chCount = 0;
      int idx = 0;
      if (text.length > 0) {
         // idx becomes the number of characters that fit within screenWidth, stopping at the first
         // one that crosses it, and is passed to reset where text runs pass their length.
         for(idx = 0; idx < text.length; ++idx) {
            chCount += currentFont.charWidth(text[idx]);
            if (chCount > this.screenWidth) {
               break;
            }
         }
      }

      PageItem item = null;
      if (type == 3) {
         item = (PageItem)this.itemFactory.pop();
         item.reset(j, 3, this.cursorX, this.cursorY, text, style, this.screenWidth, this.cursorY + LINE_HEIGHT + LINE_HEIGHT, 0, idx);
         item.setFont(currentFont);
         item.setChildren(elements, j);
         if (name != null) {
            HttpUtil.assignVariable(name, value);
            item.setName(name);
            item.setHint(value);
         }

         if (format != null) {
            item.setTitle(format);
         }

         currentFont = null;
      } else if (type == 4) {
         // Password fields mask the first idx characters of the copied array; the variable and the
         // hint still receive the real value.
         for(int k = 0; k < idx; ++k) {
            text[k] = '*';
         }

         item = (PageItem)this.itemFactory.pop();
         // Password fields also use item type 3; only their displayed characters differ.
         item.reset(j, 3, this.cursorX, this.cursorY, text, style, this.screenWidth, this.cursorY + LINE_HEIGHT + LINE_HEIGHT, 0, idx);
         item.setFont(currentFont);
         item.setChildren(elements, j);
         if (name != null) {
            HttpUtil.assignVariable(name, value);
            item.setName(name);
            item.setHint(value);
         }

         if (format != null) {
            item.setTitle(format);
         }

         currentFont = null;
      }

      this.items.addElement(item);
      item = null;
      this.cursorX = 2;
      this.cursorY = this.cursorY + LINE_HEIGHT + LINE_HEIGHT;
      this.newLine();
      this.cursorY += 5;
   }

   /**
    * Wraps buf into runs at the pen using the font of style, breaking at the last space that fits
    * or, when no space comes before the edge, at the edge itself. Leading spaces are skipped and a
    * newline character ends the line. With screenWidth 100, cursorX 2 and 10 pixel characters,
    * aaaa bbbbbbbbb measures ten characters, emits aaaa, moves down a line, emits bbbbbbbbb and
    * leaves cursorX at 2 + 90 + 10 = 102.
    */
   private void layoutText(int itemId, String buf, int type, Vector elements, int j, boolean select, int depth, int option, String varName, String indexName, String value, ViewStyle style) {
      if (buf == null) {
         return;
      } else {
         char[] text = buf.toCharArray();
         if (text.length <= 0) {
            return;
         } else {
            int k;
            for(k = 0; k < text.length && text[k] == ' '; ++k) {
            }

            int i = 0;
            int idx = -1;
            Font currentFont = Font.getFont(style.face, style.fontStyle, style.size);
            int spaceWidth = currentFont.charWidth(' ');
            int runCount = 0;
            // Text following an image on the same line drops to the image's bottom edge, so their
            // bottoms align.
            if (this.cursorX != 2 && (type == 0 || type == 1)) {
               int sz;
               if (this.items != null && (sz = this.items.size()) > 0) {
                  PageItem last = (PageItem)this.items.elementAt(sz - 1);
                  int t = last.getType();
                  if (t == 7) {
                     this.cursorY = last.getRowIndex();
                  }
               }
            }

            while(k < text.length) {
               i = 0;
               int pos = k;
               idx = -1;

               // Measures characters until the pen plus the width reaches screenWidth, remembering
               // the last space seen.
               while(k < text.length && this.cursorX + i < this.screenWidth) {
                  if (text[k] == ' ') {
                     idx = k;
                  } else if (text[k] == '\n') {
                     if (k > pos) {
                        this.addTextRun(itemId, type, text, style, i, pos, k, currentFont, elements, j, runCount++, select, option, depth, varName, indexName, value);
                     }

                     ++k;
                     i = 0;
                     pos = k;
                     idx = -1;
                     this.cursorX = 2;
                     this.cursorY += LINE_HEIGHT;
                     continue;
                  }

                  i += currentFont.charWidth(text[k]);
                  ++k;
               }

               if (k < text.length) {
                  // With no space, the measured characters go onto a fresh line and k stays at the
                  // break.
                  if (idx == -1) {
                     idx = k;
                     if (this.cursorX != 2) {
                        this.cursorX = 2;
                        this.cursorY += LINE_HEIGHT;
                     }

                     this.addTextRun(itemId, type, text, style, i, pos, idx, currentFont, elements, j, runCount++, select, option, depth, varName, indexName, value);
                     this.cursorX += i;
                     k = idx;
                  } else {
                     // With a space, the run before it is drawn with its exact width and the next
                     // line starts after that space.
                     this.addTextRun(itemId, type, text, style, currentFont.charsWidth(text, pos, idx - pos), pos, idx, currentFont, elements, j, runCount++, select, option, depth, varName, indexName, value);
                     this.cursorX = 2;
                     this.cursorY += LINE_HEIGHT;
                     k = idx + 1;
                  }

                  // One more space directly after the break is skipped as well.
                  if (text[k] == ' ') {
                     ++k;
                  }
               } else {
                  if (k - pos > 0) {
                     this.addTextRun(itemId, type, text, style, i, pos, k, currentFont, elements, j, runCount++, select, option, depth, varName, indexName, value);
                     // The last run leaves the pen one space width past its end, so the next item
                     // on the line is separated from it.
                     this.cursorX += i + spaceWidth;
                  }

                  currentFont = null;
                  return;
               }
            }

         }
      }
   }

   /**
    * Adds one laid-out run as a pooled PageItem covering text[pos..k). The runCount value
    * arrives as the run's 0-based number and is incremented here before use, so the first run of
    * an item sees 1. For option items (type 5 or 6), only that first run carries the selected
    * state. Later runs are made focusable instead. The depth argument is set as the item's depth
    * and option as its anchor index, while layoutText passes its own option and depth in that
    * order.
    */
   private void addTextRun(int itemId, int type, char[] text, ViewStyle style, int textWidth, int pos, int k, Font currentFont, Vector elements, int j, int runCount, boolean select, int depth, int option, String varName, String indexName, String value) {
      PageItem item = (PageItem)this.itemFactory.pop();
      // Text runs get cursorY as both y and row index, which is why line comparisons use a text
      // item's y where an image's row index is used.
      item.reset(itemId, type, this.cursorX, this.cursorY, text, style, this.cursorX + textWidth, this.cursorY, pos, k - pos);
      if (type == 1 || type == 2 || type == 5 || type == 6) {
         item.setChildren(elements, j);
         ++runCount;
         if (type == 5 || type == 6) {
            if (runCount == 1) {
               if (select) {
                  item.setChecked(true);
               }
            } else if (runCount > 1) {
               item.setFocusable(true);
            }

            item.setDepth(depth);
            item.setAnchorIndex(option);
            item.setName(varName);
            item.setTitle(indexName);
            item.setHint(value);
         }
      }

      this.items.addElement(item);
      item = null;
   }
}
