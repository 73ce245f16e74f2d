package com.torsalio.Browser;

import com.torsalio.wml.WmlElement;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A canvas to display a single page of the WML Documents.
 */
public class BrowserCanvas extends Canvas implements CommandListener, TextLayout, ActionCodes, Runnable {
    private static Runtime runtime = Runtime.getRuntime();

    private boolean pointerEnabled = false;

    // Width of the drawing area
    private int width;
    // Height of the drawing area
    private int height;
    // Width of the clip region (may be reduced to accomodate scroll bar)
    private int textWidth;
    // Height of the area not including the titlebar
    private int visibleHeight;

    // Y-axis scroll index (origin of view, zero-based)
    private int scrollIndex = 0;
    // Maximum scroll depth
    private int maxScrollIndex = 0;

    // Vector of page items. Note: A WML page is referred to as a card.
    private Vector items = null;

    // Reference to the Browser
    private jBrowser browser = null;

    // Reference to a selected item
    private PageItem selectedItem = null;

    // Text box for editing text
    private TextBox inputBox = null;

    // Scrolling down
    private boolean scrollingDown = false;

    // Scrolling up
    private boolean scrollingUp = false;

    // Paging down
    private boolean pagingDown = false;

    // Paging up
    private boolean pagingUp = false;

    // Index of a focused page item
    private int focusIndex = 0;

    // Spare index
    private int spareIndex = 0;

    // Title to be used for the browser
    private String title = " jBrowser";

    // Foreground color
    private int textColor;

    // Background color
    private int backgroundColor;

    // Color of border lines
    private int borderColor;

    // Color of an URL
    private int linkColor;

    // Color of an font selected for  a inline URL
    private int selectedTextColor;

    // Color of a title bar
    private int titleColor;

    // Color of a field
    private int highlightColor;

    // Color of a scrollbar
    private int scrollBarColor;

    // Color of a non-focused input box
    private int boxColor;

    // Offset for each scroll step
    private int scrollStep;

    // Offset for scroll-bar
    private int scrollOffset;

    // Width of a scroll-bar
    private static final int SCROLL_BAR_WIDTH = 10;

    // Back buffer to handling the updating of screen 
    private Image buffer = null;

    // Drag mode start Y location
    private int dragStartY = 0;

    // ID of a focused item 
    private int focusItemId = -2;

    // Renderer of the WAE tags
    private WmlRenderer renderer = null;

    // Mode (form submit or hyperlink)
    private int mode = -1;

    // Thread to display browser busy animation
    private volatile Thread thread = null;

    // Instance of the graphics object for faster access.
    private Graphics graphics;

    // Array of images used for browser busy animation
    private Image[] spinnerImages = null;

    // A switch to specify the current image index
    private int frameIndex = 0;

    // Width of a spinner image
    private int spinnerWidth = 0;

    // Drawing flag of a spinner
    private boolean spinning = false;

    // First time of display of this screen
    private boolean firstShow = false;

    // Drag flag
    private boolean dragging = false;

    // A horizontal pointer has stepped beyond screen
    private boolean pointerOutside = false;

    /**
     * Initializes a new instance of the <code>BrowserCanvas</code> class.
     * @param parent An instance of the parent MIDlet.
     */
    public BrowserCanvas(jBrowser parent) {
        super();
        // The parent must be set before initialize(), which asks it for color support.
        browser = parent;
        firstShow = true;
        initialize();
    }

    /**
     * Initializes the instance.
     */
    private void initialize() {
        // Check the pointer capability of the device
        pointerEnabled = hasPointerEvents();
        // Get width and height of the screen
        width = getWidth();
        // Sizes are read once here and cached, and all layout arithmetic uses them. On a
        // 176-pixel-wide canvas the text area becomes 176 - 10 - 5 - 2 = 159 pixels, leaving the
        // scroll-bar strip on the right.
        height = getHeight();
        // Clip region width 
        textWidth = width - SCROLL_BAR_WIDTH - 5 - 2;
        // Height of the area not including the titlebar
        visibleHeight = height - TextLayout.LINE_HEIGHT;

        // Back buffer to handling the updating of screen
        if (!isDoubleBuffered()) {
            // Create an image for the back buffer
            buffer = Image.createImage(width, height);
        } else {
            // Create an image for the back buffer
            buffer = Image.createImage(width, height);
        }

        // Set default colors
        // Background color
        backgroundColor = 0x00FFFFFF;

        // Set colors for the screen items
        if (browser.supportsColor()) {
            // Colors are 0x00RRGGBB, and the set is chosen once from the browser's color support.
            textColor = 0x000000C0;
            linkColor = 0x000000C0;
            borderColor = 0x000000C0;
            selectedTextColor = 0x00FFFFFF;
            titleColor = 0x000000C0;
            highlightColor = 0x00FFFF00;
            scrollBarColor = 0x00000000;
            boxColor = 0x00FF0000;
        } else {
            textColor = 0x00000000;
            linkColor = 0x00000000;
            borderColor = 0x00000000;
            selectedTextColor = 0x00FFFFFF;
            titleColor = 0x00000000;
            highlightColor = 0x0000C0C0;
            scrollBarColor = 0x00000000;
            boxColor = 0x0000C0C0;
        }

        // Create an instance of the text box
        inputBox = new TextBox("Enter data", null, 255, TextField.ANY);
        // Save and cancel reach commandAction() on this canvas, which is registered as the
        // listener below.
        inputBox.addCommand(jBrowser.saveCommand);
        inputBox.addCommand(jBrowser.cancelCommand);
        inputBox.setCommandListener(this);

        // Initialize browser busy animation
        spinnerImages = new Image[2];
        try {
            spinnerImages[0] = Image.createImage("/icons/anim1.png");
            spinnerImages[1] = Image.createImage("/icons/anim2.png");
            // The animation clip is as wide as the first frame, so both frames must share that
            // width.
            spinnerWidth = spinnerImages[0].getWidth();
        } catch (IOException e) {
            // If either frame fails to load, the whole array is dropped.
            spinnerImages = null;
        }
    }

    /**
     * This method is called when a command event has been
     * encountered. We can handle the events here.
     * @param command Instance of the command which generated this event.
     * @param screen Instance of the screen to which this command belongs.
     */
    public void commandAction(Command command, Displayable screen) {
        // Collection of links
        Vector links = browser.getLinks();
        // ID of the current page item
        int id = selectedItem.getId();

        // Check if this screen has invoked this operation
        if (screen instanceof TextBox) {
            // Check if the input box has invoked this operation
            if (screen == inputBox) {

                // Check if this is our save command
                if (command == jBrowser.saveCommand) {

                    // Text entered by the user
                    char[] characters = null;
                    // Text from the input box
                    String inputText = inputBox.getString();

                    // Check whether the input string exits.
                    if (inputText != null && inputText.length() > 0) {
                        // Convert the input string to a char-array
                        characters = inputText.toCharArray();
                    }

                    // Number of characters that fit into the text area
                    int truncate = 0;

                    // If the string is not null and length greater than zero
                    if (characters != null && characters.length > 0) {
                        // Get current font
                        Font font = graphics.getFont();
                        // Current width of the input text
                        int currentWidth = 0;

                        // Loop till we get a valid screen width
                        for (truncate = 0; truncate < characters.length;
                                truncate++) {
                            // Increment th current width by the width of this char
                            currentWidth += font.charWidth(characters[truncate]);

                            // If the width exceeds the text area width
                            if (currentWidth > textWidth) {
                                // Truncation index found
                                break;
                            }
                        }
                    }

                    // Check if any characters are to be displayed
                    if (truncate != 0) {
                        // Create an array of char to store characters which
                        // fits into the screen size
                        char[] subArray = new char[truncate];
                        // Copy the characters 
                        System.arraycopy(characters, 0, subArray, 0, truncate);

                        // If there is a selected item
                        if (selectedItem != null) {
                            // Reference to the attribute
                            String attribute = null;
                            // Maximum length of the input text
                            int maxLength = -1;
                            // String representing maximum length
                            String maxLengthString = null;
                            String name = null;

                            // Format attribute of the input element
                            attribute = HttpUtil.findValue(links, id, 11);
                            // Maximum length attribute of the input element
                            maxLengthString = HttpUtil.findValue(links, id, 22);
                            if (maxLengthString != null) {
                                try {
                                    // The limit is trimmed before parsing, and an unparsable value
                                    // counts as no limit (-1).
                                    maxLength = Integer.parseInt(maxLengthString.trim());
                                } catch (NumberFormatException e) {
                                    maxLength = -1;
                                }
                                maxLengthString = null;
                            }

                            name = selectedItem.getName();

                            // Validation runs on the full character array, not on the truncated
                            // copy; truncation only limits what is drawn. Characters are counted
                            // until their summed width exceeds textWidth. With 6-pixel characters
                            // and a 159-pixel text area, 26 fit (156 pixels) and the 27th would
                            // reach 162.
                            if (matchesInputFormat(attribute, characters, maxLength) == true) {

                                // Type attribute of the input element
                                String password = HttpUtil.findValue(links, id, 41);

                                // Only the drawn copy is masked; the hint and the variable keep
                                // the real text.
                                if ((password != null) && (password.compareTo("password") == 0)) {
                                    // Fill the array with * characters
                                    for (int i = 0; i < truncate; i++) {
                                        // Replace the characters by identification value
                                        subArray[i] = '*';
                                    }
                                }
                                // Update the data of the selected page item
                                selectedItem.setData(subArray);
                                // Specify the number of characters to be displayed
                                selectedItem.setSpanCount(truncate);
                                // Specify the full string representation
                                selectedItem.setHint(inputText);
                                // If this is a form submission mode
                                if (mode == 0) {
                                    // If this page element has a name attribute
                                    if (name != null) {
                                        // The variable is written only in mode 0 and only for
                                        // named fields.
                                        HttpUtil.assignVariable(name, inputText);
                                    }
                                }
                                // Show this canvas on the browser
                                browser.showScreen(this);
                            } else {
                                // Report the format error only if no maximum length was given
                                if (maxLength <= -1) {
                                    // When a maximum length is set, a failed check shows no
                                    // message and does not return to the canvas.
                                    browser.showError("Invalid format of the input text");
                                }
                            }
                        }
                        characters = null;
                    } else {
                        // Reference to the attribute
                        String name = null;

                        // This branch covers an empty save and text whose first character alone is
                        // wider than the text area.
                        name = selectedItem.getName();

                        // If this is a form submission mode
                        if (mode == 0) {
                            // Create a character array with a space
                            char[] dashChar = new char[1];
                            // In mode 0 the field data becomes a single space, so the item keeps
                            // an array to draw from.
                            dashChar[0] = ' ';

                            // Update the character array to reflect nothing
                            selectedItem.setData(dashChar);
                            dashChar = null;

                            // Empty-ok attribute of the input element
                            String attribute = HttpUtil.findValue(links, id, 9);

                            if (attribute != null) {
                                if (attribute.compareTo("false") == 0) {
                                    // When empty input is refused, the error is shown and the
                                    // variable keeps its old value.
                                    browser.showError("Empty input" + " field is not allowed.");
                                    // The alert returns to the text box, as a format error does
                                    return;
                                } else {
                                    // If there is a name field then
                                    if (name != null) {
                                        HttpUtil.assignVariable(name, "");
                                        selectedItem.setHint("");
                                    }
                                }
                            } else {
                                // If there is a name field then
                                if (name != null) {
                                    // A missing attribute is treated as allowing empty input.
                                    HttpUtil.assignVariable(name, "");
                                    selectedItem.setHint("");
                                }
                            }
                        } else {
                            // If there is a name field then
                            if (name != null) {
                                // Outside mode 0 the variable and hint are cleared, but the drawn
                                // data is left as it was.
                                HttpUtil.assignVariable(name, "");
                                selectedItem.setHint("");
                            }
                        }
                        // Show this canvas on the browser
                        browser.showScreen(this);
                    }

                } else if (command == jBrowser.cancelCommand) {
                    // Cancel returns to the canvas without touching the item.
                    browser.showScreen(this);
                }
            }
        }
    }

    /**
     * Method to prepare the layout if there is a change of size of the screen
     * @param items A vector of page item.
     */
    private void prepareLayout(Vector items) {

        // The renderer is refreshed only in mode 0; in other modes renderer keeps whatever it
        // held.
        if (mode == 0) {
            renderer = browser.getRenderer();
        }

        // lastY stays 0 for an empty vector; only a null vector starts from LINE_HEIGHT. The last
        // element's row index is taken as the page bottom, so items must be stored in
        // top-to-bottom order.
        int lastY = 0;
        if (items != null) {
            // Index for the item
            int itemIndex = -1;
            int size = 0;

            // Check whether this vector of items is valid
            if ((size = items.size()) > 0) {
                // Get the last item in the vector
                itemIndex = size - 1;
                // Its Y location of item will be the maximum Y location
                lastY = ((PageItem) items.elementAt(itemIndex)).getRowIndex();
            }
        } else {
            // If the vector is invalid, the max Y would be line height
            lastY = TextLayout.LINE_HEIGHT;
        }

        // Total number of pages to be scrolled
        maxScrollIndex = (((lastY - visibleHeight + TextLayout.DEFAULT_FONT_HEIGHT + TextLayout.DEFAULT_FONT_HEIGHT) / TextLayout.DEFAULT_FONT_HEIGHT));

        // Scroll index of the view
        scrollIndex = 0;
        // The formula above counts scroll rows as (lastY - visibleHeight + 2 *
        // DEFAULT_FONT_HEIGHT) / DEFAULT_FONT_HEIGHT, truncated toward zero. With a font height of
        // 16 and a visible height of 192, a last row at 400 gives (400 - 192 + 32) / 16 = 15 rows.
        // A last row at 100 gives -60 / 16 = -3, and the key handlers test for such negative
        // counts. The thumb height scrollStep is only recomputed for a positive count, here 192 /
        // 15 = 12 pixels, so a page that needs no scrolling keeps the previous page's step.
        if (maxScrollIndex > 0) {
            // Offset for the scroll bar that should be scrolled
            scrollStep = visibleHeight / maxScrollIndex;
        }
        // Drag start Y position
        dragStartY = 0;
        // Y scroll offset
        scrollOffset = 0;
    }

    /**
     * Called when a key is pressed.
     * @param keyCode The key code of a key which was pressed.
     */
    public void keyPressed(int keyCode) {
        // Number keys are shortcuts into the browser's menu
        browser.handleKey(keyCode);
    }

    /**
     * Called when a key is repeated (held down).
     * @param keyCode The key code of a key which was repeated
     */
    public void keyRepeated(int keyCode) {
        // Ignore the key repeat in loading mode
        if (browser.getLoading() == true) {
            return;
        }

        // Validate keyboard input
        int gameAction = keyCode;

        // Check if the key generates a valid game action
        if (gameAction < 0) {
            gameAction = getGameAction(gameAction);
        }
    }

    /**
     * Called when a key is released.
     * @param keyCode The key code of a key which was released.
     */
    public void keyReleased(int keyCode) {
        // Ignore the key release in loading mode
        if (browser.getLoading() == true) {
            return;
        }

        // Validate keyboard input
        int gameAction = keyCode;

        // Check if the key generates a valid game action
        if (gameAction < 0) {
            // Only negative, device-specific key codes are mapped to game actions. Non-negative
            // codes are compared as they are, which is how KEY_NUM1 (49) and KEY_NUM7 (55) reach
            // the paging branches below.
            gameAction = getGameAction(gameAction);
        }

        // User wants to scroll up
        if (gameAction == Canvas.UP || gameAction == Canvas.LEFT || gameAction == Canvas.UP) {
            // Display is in view mode or the selection area does not get changed
            if (maxScrollIndex > -1 && scrollIndex >= 0 && scrollIndex <= maxScrollIndex + TextLayout.DEFAULT_FONT_HEIGHT) {

                // If scroll bar is present
                if (pointerEnabled == true) {
                    // If the index of scrolling is lesser than number of pages in the content
                    if (scrollIndex >= 1) {
                        // Pointer devices move the view directly. scrollIndex drops by one row and
                        // the thumb offset becomes scrollIndex * scrollStep; row 7 with a 12-pixel
                        // step puts the thumb 84 pixels below the title bar. Devices without a
                        // pointer set a scrolling flag instead and let paint() move the focus. The
                        // repaint goes through callSerially(this), so it runs run() on the event
                        // thread.
                        scrollIndex--;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Repaint the screen
                        browser.getDisplay().callSerially(this);
                    }
                } else {
                    // Scroll up one step
                    scrollUpStep();
                }
            } else if (maxScrollIndex < 0) { // Only if there are more elements to be displayed after the scrollIndex scroll up

                // If scroll bar is present
                if (pointerEnabled == true) {
                    // If the index of scrolling is lesser than number of pages in the content
                    if (scrollIndex >= 1) {
                        scrollIndex--;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Repaint the screen
                        browser.getDisplay().callSerially(this);
                    }
                } else {
                    // Scroll up one step
                    scrollUpStep();
                }
            }
        } // User wants to scroll down
        else if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN) {
            // Display is in view mode or the selection area does not get changed
            if (maxScrollIndex > -1 && scrollIndex < maxScrollIndex + visibleHeight && scrollIndex >= 0) {

                // If scroll bar is present
                if (pointerEnabled == true) {
                    // If the index of scrolling is lesser than number of pages in the content
                    if (scrollIndex < maxScrollIndex - 1) {
                        // Pointer devices stepping down by key stop one row short of the end: with
                        // 15 rows, scrollIndex stops at 14.
                        scrollIndex++;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Repaint the screen
                        browser.getDisplay().callSerially(this);
                    }
                } else {
                    // Scroll down one step
                    scrollDownStep();
                }
            } else if (maxScrollIndex < 0) { // Only if there are more elements to be displayed after the scrollIndex scroll down

                // If scroll bar is present
                if (pointerEnabled == true) {
                    // If the index of scrolling is lesser than number of pages in the content
                    if (scrollIndex <= maxScrollIndex + TextLayout.DEFAULT_FONT_HEIGHT) {
                        scrollIndex++;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Repaint the screen
                        browser.getDisplay().callSerially(this);
                    }
                } else {
                    // Scroll down one step
                    scrollDownStep();
                }
            }

        } // Select button of a phone
        else if (gameAction == Canvas.FIRE || gameAction == Canvas.FIRE || gameAction == Canvas.GAME_B) {
            // Activate the item (expand if necessary)
            activateItem(selectedItem);
        } // Page up
        else if (gameAction == Canvas.KEY_NUM1) {
            pageUpScroll();
        } // Page down
        else if (gameAction == Canvas.KEY_NUM7) {
            pageDownScroll();
        }
    } // released

    /**
     * Called when the pointer is pressed
     * @param x X-coordinate of the pointer
     * @param y Y-coordinate of the pointer
     */
    public void pointerPressed(int x, int y) {
        // If the device doesn't have pointer capability
        if (pointerEnabled == false) {
            return;
        }
    }

    /**
     * Called when the pointer is dragged
     * @param x X-coordinate of the pointer
     * @param y Y-coordinate of the pointer
     */
    public void pointerDragged(int x, int y) {
        // If the device doesn't have pointer capability
        if (pointerEnabled == false) {
            // Without a pointer, drags are ignored. A drag inside the scroll-bar strip (x from
            // width - 15 to width) maps y linearly onto the rows: scrollIndex = (y - LINE_HEIGHT)
            // * maxScrollIndex / height. With LINE_HEIGHT 16, height 208 and 15 rows, y = 120
            // gives 104 * 15 / 208 = 7. Setting dragging makes the next paint() redraw only the
            // scroll bar. pointerOutside limits drags elsewhere to one repaint until the bar is
            // touched again.
            return;
        }

        // If the vertical location of the pointer is within the visible region
        if (y < height) {
            // If the horizontal location of the pointer is within the scroll bar
            if (x >= width - SCROLL_BAR_WIDTH - 5 && x <= width) {
                // Clear the flag for horizontal pointer outside the screen
                pointerOutside = false;
                // Set the flag indicating dragging has started
                dragging = true;
                // Reset the index, based on the vertical location of the pointer
                scrollIndex = ((y - TextLayout.LINE_HEIGHT) * maxScrollIndex) / height;
                // Repaint the screen
                this.repaint();
                // Render the display
                this.serviceRepaints();
            } // If the scroll bar has not been crossed and the pointer is moving up or down
            else if (pointerOutside == false) {
                // Set the flag for horizontal pointer outside the screen
                pointerOutside = true;
                // Repaint the screen
                this.repaint();
                // Render the display
                this.serviceRepaints();

            }
        } // If vertical location of the pointer is beyond the visible region
        else {
            // If the scroll bar has not been crossed and the pointer is moving up or down
            if (pointerOutside == false) {
                // Set the flag for horizontal pointer outside the screen
                pointerOutside = true;
                // Repaint the screen
                this.repaint();
                // Render the display
                this.serviceRepaints();

            }
        }
    }

    /**
     * Called when the pointer is released
     * @param x X-coordinate of the pointer
     * @param y Y-coordinate of the pointer
     */
    public void pointerReleased(int x, int y) {
        // If the device doesn't have pointer capability
        if (pointerEnabled == false) {
            return;
        }
        // Remove the dragging flag
        dragging = false;
        // If the pointer was released on the scroll bar
        if (x >= width - SCROLL_BAR_WIDTH - 5 && x <= width) {
            // If vertical location is within the scroll bar length
            if (y >= TextLayout.LINE_HEIGHT && y <= height) {
                // If the pointer is moving up
                if (dragStartY > y) {
                    // Traversable number of pages
                    int offset = dragStartY - y;
                    // If maximum number of slots are available and within height
                    if (maxScrollIndex > 0 && scrollIndex >= 0 && scrollIndex <= maxScrollIndex) {
                        // Reset the index, based on the vertical location of the pointer
                        scrollIndex = ((y - TextLayout.LINE_HEIGHT) * maxScrollIndex) / height;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Scroll up for specified offset
                        scrollUpStep();
                        // Each release on the bar moves the view to the row under the pointer and
                        // records y. The next release compares against it to choose the direction;
                        // dragStartY starts at 0 after each layout.
                        dragStartY = y;
                    }
                } // If the pointer is moving down
                else {
                    // Traversable number of pages
                    int offset = y - dragStartY;
                    // If maximum number of slots are available and within height
                    if (maxScrollIndex > 0 && scrollIndex < maxScrollIndex && scrollIndex >= 0) {
                        // Reset the index, based on the vertical location of the pointer
                        scrollIndex = ((y - TextLayout.LINE_HEIGHT) * maxScrollIndex) / height;
                        // New offset
                        scrollOffset = scrollIndex * scrollStep;
                        // Scroll down for specified offset
                        scrollDownStep();
                        dragStartY = y;
                    }
                }
            } // Pointer has crossed the height but the end of scroll
            else if (y > height) {
                // Offset at the bottom of the page
                scrollIndex = maxScrollIndex;
                // New dragStartY position
                dragStartY = maxScrollIndex;
                // New offset
                scrollOffset = scrollIndex * scrollStep;
                // Repaint the canvas
                this.repaint();
                // Flush the graphics
                this.serviceRepaints();
            } // Pointer has crossed the title at the begning of the scroll
            else if (y < TextLayout.LINE_HEIGHT) {
                // Offset outside top of the screen
                scrollIndex = 0;
                // New dragStartY position
                dragStartY = 0;
                // New offset
                scrollOffset = scrollIndex * scrollStep;
                // Repaint the canvas
                this.repaint();
                // Flush the graphics
                this.serviceRepaints();
            }
        }// If the pointer was released inside the text area
        else if (x > 2 && x < textWidth + 2 && y > TextLayout.LINE_HEIGHT && y < height) {
            int itemIndex = -1;
            int length = -1;

            // If the vector is valid
            if (items != null && (length = items.size()) > 0) {
                int currentY = 0;
                int selectedItemIndex = 0;
                // Focus is cleared before the search, so a tap in the text area that hits nothing
                // leaves no item focused.
                focusIndex = -1;
                focusItemId = -1;

                // Iterate through the vector
                for (itemIndex = 0; itemIndex < length; itemIndex++) {
                    // Retrieve a reference to the ith item
                    PageItem pageItem = (PageItem) items.elementAt(itemIndex);
                    // Column index of the pageItem
                    int columnIndex = pageItem.getX();
                    // Row index of the pageItem
                    currentY = pageItem.getY() - ((TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex) - TextLayout.DEFAULT_FONT_HEIGHT);

                    // If the currentY starts below the previous line
                    if (currentY < TextLayout.LINE_HEIGHT) {
                        // Items above the title bar or more than a font height below the canvas
                        // are skipped with continue rather than break, so every item is still
                        // examined.
                        continue;
                    } // If the currentY has crossed the height of the canvas 
                    else if (currentY > height + TextLayout.DEFAULT_FONT_HEIGHT) {
                        continue;
                    }
                    // Type of the page item
                    int type = pageItem.getType();

                    // Links, buttons, radio buttons and check boxes
                    if ((type == 1 || type == 2 || type == 5 || type == 6)) {

                        // Hit-testing uses a row offset one font height lower than paint():
                        // currentY = Y - FONT_HEIGHT * (scrollIndex - 1). The band from currentY -
                        // 2 * FONT_HEIGHT to currentY - FONT_HEIGHT is therefore the font-height
                        // strip above the drawn baseline. With a font height of 16, scrollIndex 2
                        // and Y 100, currentY is 84, the baseline is drawn at 68, and taps from y
                        // = 52 to 68 hit. Horizontally the item spans getX() to getColumnIndex().
                        if (x <= pageItem.getColumnIndex() && x >= columnIndex && y <= currentY - TextLayout.DEFAULT_FONT_HEIGHT && y >= currentY - TextLayout.DEFAULT_FONT_HEIGHT - TextLayout.DEFAULT_FONT_HEIGHT) {
                            // Highlight the item before activating it
                            focusItemId = pageItem.getId();
                            focusIndex = -1;
                            this.repaint();
                            this.serviceRepaints();
                            // The item is highlighted by id and painted synchronously before
                            // activation, so the tap shows feedback. The id is cleared afterwards
                            // so the highlight does not outlast this paint. Only the first hit
                            // item is activated.
                            focusItemId = -1;
                            selectedItem = pageItem;
                            activateItem(selectedItem);
                            return;
                        }
                    } // Text or password input
                    else if (type == 3 || type == 4) {
                        int rowIndex = pageItem.getRowIndex();
                        rowIndex = rowIndex - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex);
                        // Input boxes are drawn downward from the baseline position, so their band
                        // is the font height below it; with the numbers above, that is y from 68
                        // to 84.
                        if (x <= pageItem.getColumnIndex() && x >= columnIndex && y <= currentY && y >= currentY - TextLayout.DEFAULT_FONT_HEIGHT) {
                            selectedItem = pageItem;
                            activateItem(selectedItem);
                            return;
                        }
                    }
                }
            }
        }
    }

    /*
     * Scrolling up one step
     */
    private void scrollUpStep() {
        // Display is not empty
        scrollingUp = true;
        // Repaint the screen
        browser.getDisplay().callSerially(this);
    }

    /*
     * Scrolling down one step
     */
    private void scrollDownStep() {
        // Display is not empty
        scrollingDown = true;
        // Repaint the screen
        browser.getDisplay().callSerially(this);
    }

    /*
     * Paging up the screen for scrolling no of pages
     */
    private void pageUpScroll() {
        // Display is not empty
        if (scrollIndex > 0) {
            // Use pagingUp flag during refresh operation.
            pagingUp = true;
            // Scroll up to number of pages specified in textWidth
            int offsets = scrollIndex - (textWidth / TextLayout.DEFAULT_FONT_HEIGHT);
            // If we have the focusIndex on the first page
            if (offsets < 0) {
                // A page is textWidth / FONT_HEIGHT rows, e.g. 159 / 16 = 9. When a full page
                // would pass the top, the view goes to row 1, or to row 0 if it is already at 1;
                // from row 5 it lands on 1, then on 0.
                if (scrollIndex == 1) {
                    scrollIndex = 0;
                } else {
                    scrollIndex = 1;

                }
            } else {
                // The paging and scrolling flags are set only across the synchronous repaint that
                // follows, so paint() sees them. paint() clears the scrolling flag itself but
                // never the paging flag, hence the resets after it.
                scrollIndex = offsets;
            }
            // Use scrollingUp flag during refresh operation.
            scrollingUp = true;
            // Clear the canvas
            this.repaint();
            // Refresh the display
            this.serviceRepaints();
            // Reset the flag
            scrollingUp = false;


            // Reset the flag
            pagingUp = false;
        }
    }

    /*
     * Paging down the screen
     */
    private void pageDownScroll() {
        // Display is not empty
        if (scrollIndex < maxScrollIndex) {

            // Use pagingDown flag during refresh operation.
            pagingDown = true;
            // Scroll down to number of pages specified in textWidth
            int offsets = scrollIndex + (textWidth / TextLayout.DEFAULT_FONT_HEIGHT);

            // If we have the focusIndex on the last page
            if (offsets > maxScrollIndex) {
                // A page past the end lands on maxScrollIndex - 1, or on maxScrollIndex from
                // there. With 15 rows, a 9-row page from row 10 lands on 14, then on 15.
                if (scrollIndex == maxScrollIndex - 1) {
                    scrollIndex = maxScrollIndex;
                } else {
                    scrollIndex = maxScrollIndex - 1;
                }
            } else {
                scrollIndex = offsets;
            }
            // Scrolling down the screen
            scrollingDown = true;

            // Clear the canvas
            this.repaint();
            // Refresh the display
            this.serviceRepaints();

            // Reset the flag
            scrollingDown = false;


            // Reset the flag
            pagingDown = false;
        }
    }

    /**
     * Sets the list of items for displaying on this page.
     * @param pageItemVector A vector of <code>PageItem</code> objects.
     * @param aMode Mode indication of submitting a form.
     * Submission of a form occurs in only this mode.
     * @param titleString Title of the page.
     */
    public void showPage(Vector pageItemVector, int aMode, String titleString) {
        // Reset the scroll index to top of page
        scrollIndex = 0;
        // Reset focus
        focusIndex = -1;
        // mode is stored before prepareLayout(), which fetches the renderer only when mode is 0.
        mode = aMode;
        title = titleString;
        
        // If the vector contains items clear the vector
        if (pageItemVector != null && pageItemVector.size() > 0) {
            items = null;
        }

        // Prepare the layout of the items in the vector
        prepareLayout(pageItemVector);

        // Now we can safely reinstantiate the vector
        items = pageItemVector;

        // Set the background color
        backgroundColor = 0x00FFFFFF;

        // The first page clears firstShow, so the empty-page branch of paint() stops drawing the
        // about screen.
        if (firstShow == true) {
            firstShow = false;
        }

        // Alignment of originTag elements
        alignGroups();

        // Loading is cleared before the repaint is queued. This lets the key handlers act again
        // and ends the spinner loop after its current frame.
        browser.setLoading(false);
        // Schedule the repainting of the canvas
        try {
            // callSerially(this) queues this canvas's own run() on the event thread. When no
            // spinner thread is set, run() skips its loop and only calls repaint() and
            // serviceRepaints(), which is why callSerially(this) serves as a repaint request
            // throughout this class. Any exception from scheduling is swallowed here.
            browser.getDisplay().callSerially(this);
        } catch (Exception e) {
        }
    }

    /*
     * Alignment of elements enclosed within an 'originTag'
     */
    private void alignGroups() {
        // Reference to the position index of the vector
        int itemIndex = -1;
        // Reference to the position index of the vector
        int groupIndex = -1;
        // Length of the vector
        int length = -1;

        // If the vector is valid
        if (items != null && (length = items.size()) > 0) {
            // Iterate through the vector
            for (itemIndex = 0; itemIndex < length; itemIndex++) {
                // Retrieve a reference to the ith item
                PageItem pageItem = (PageItem) items.elementAt(itemIndex);
                // Get hold of the type
                int type = pageItem.getType();
                // Column index of the pageItem
                int columnIndex = pageItem.getX();
                // Row index of the pageItem
                int rowIndex = pageItem.getY();
                // Check if the idem has been assigned to a style
                ViewStyle viewStyle = pageItem.getStyle();
                // If this item is an image
                if (type == 7) {
                    // Images are grouped by their end row rather than their start Y.
                    rowIndex = pageItem.getRowIndex();
                }

                // Only items with a style start an alignment; mode 1 centers the row and mode 2
                // moves it to the right.
                if (viewStyle != null) {
                    // If the style attribute is centre
                    if (viewStyle.mode == 1) {
                        // Y-coordinate of the row
                        int currentY = rowIndex;
                        // Starting index of the group
                        int groupStartIndex = itemIndex;
                        // End index of the group
                        int groupEndIndex = itemIndex + 1;
                        // A group is the run of consecutive items on the same row Y, starting with
                        // this item. endX ends up as the last member's end column.
                        int startX = columnIndex;
                        // Column index of the pageItem
                        int endX = pageItem.getColumnIndex();

                        // Loop through the remaining elements in the vector
                        for (groupIndex = itemIndex; groupIndex < length; groupIndex++) {
                            // Reference to the ith element in the vector
                            PageItem groupPageItem = (PageItem) items.elementAt(groupIndex);
                            // Type of the groupPageItem
                            type = groupPageItem.getType();
                            // Column index of the pageItem
                            columnIndex = groupPageItem.getX();
                            // Row index of the pageItem
                            rowIndex = groupPageItem.getY();
                            // Check if the idem has been assigned to a style
                            viewStyle = groupPageItem.getStyle();
                            // If this item is an image
                            if (type == 7) {
                                rowIndex = groupPageItem.getRowIndex();
                            }

                            // If the start of a new item begins on a new line
                            if (currentY != rowIndex) {
                                // End item of the group is found
                                groupEndIndex = groupIndex;
                                // The first item on a different row ends the group.
                                break;
                            }

                            // Update the end index X
                            endX = groupPageItem.getColumnIndex();
                        }
                        // Calculate the centering offset
                        int centreOffset = ((textWidth) - ((endX - startX))) / 2;
                        // If the item is not located in centre already
                        if (centreOffset > 0) {
                            // Update the X-coordinate of each items in the group
                            for (groupIndex = groupStartIndex; groupIndex < groupEndIndex; groupIndex++) {
                                // Reference to the ith element in the vector
                                PageItem groupPageItem = (PageItem) items.elementAt(groupIndex);
                                // Every member moves by the same offset, whatever its own style.
                                // Both start and end columns shift, so hit-tests match the
                                // drawing. Centering a row from 2 to 62 in a 159-pixel text area
                                // gives (159 - 60) / 2 = 49, so it moves to 51..111; a
                                // non-positive offset leaves it in place.
                                groupPageItem.setX(groupPageItem.getX() + centreOffset);
                                groupPageItem.setColumnIndex((groupPageItem.getColumnIndex() + centreOffset));
                            }
                        }
                        // Assign the loop index
                        itemIndex = groupEndIndex - 1;
                    } else if (viewStyle.mode == 2) {
                        // Y-coordinate of the row
                        int currentY = rowIndex;
                        // Starting index of the group
                        int groupStartIndex = itemIndex;
                        // End index of the group
                        int groupEndIndex = itemIndex + 1;
                        int startX = columnIndex;
                        // Column index of the pageItem
                        int endX = pageItem.getColumnIndex();

                        // Loop through the remaining elements in the vector
                        for (groupIndex = itemIndex; groupIndex < length; groupIndex++) {
                            // Reference to the ith element in the vector
                            PageItem groupPageItem = (PageItem) items.elementAt(groupIndex);
                            // Type of the groupPageItem
                            type = groupPageItem.getType();
                            // Column index of the pageItem
                            columnIndex = groupPageItem.getX();
                            // Row index of the pageItem
                            rowIndex = groupPageItem.getY();
                            // Check if the idem has been assigned to a style
                            viewStyle = groupPageItem.getStyle();
                            // If this item is an image
                            if (type == 7) {
                                rowIndex = groupPageItem.getRowIndex();
                            }

                            // If the start of a new item begins on a new line
                            if (currentY != rowIndex) {
                                // End item of the group is found
                                groupEndIndex = groupIndex;
                                break;
                            }

                            // Update the end index X
                            endX = groupPageItem.getColumnIndex();
                        }
                        // Calculate the right alignment offset
                        int rightOffset = (textWidth) - ((endX - startX));
                        // If the item is not located in right already
                        if (rightOffset > 0) {
                            // Update the X-coordinate of each items in the group
                            for (groupIndex = groupStartIndex; groupIndex < groupEndIndex; groupIndex++) {
                                // Reference to the ith element in the vector
                                PageItem groupPageItem = (PageItem) items.elementAt(groupIndex);
                                // Right alignment uses the whole free width: the same row moves by
                                // 159 - 60 = 99, to 101..161.
                                groupPageItem.setX(groupPageItem.getX() + rightOffset);
                                groupPageItem.setColumnIndex((groupPageItem.getColumnIndex() + rightOffset));
                            }
                        }
                        // Assign the loop index
                        itemIndex = groupEndIndex - 1;
                    }
                }
            }
        }
    }

    /**
     * Called when the canvas is to be repainted.
     * @param graphics A graphics object.
     */
    public void paint(Graphics graphics) {
        // Copy the reference
        Graphics screenGraphics = graphics;
        // This keeps the screen Graphics passed in, not the back buffer's. commandAction() and
        // getFont() read its font later, and the field is assigned only here.
        this.graphics = graphics;
        // Reference to a position in the vector
        int index = -1;

        // Assign the back buffer 
        if (buffer != null) {
            // All drawing below goes into the back buffer, which initialize() always creates. The
            // buffer is copied to the screen at the end.
            graphics = buffer.getGraphics();
        }

        // If the pointer is dragging the scroll bar
        if (dragging == true) {
            // Repaint the scroll bar only
            clearScrollBar(graphics);
            // The dragging flag is consumed by a single paint that redraws only the scroll-bar
            // strip in the buffer. The buffer is still copied to the screen at the end of this
            // method.
            dragging = false;
        } // If the browser is busy accessing network
        else if (spinning == true) {
            // Get the current image to be used for animation
            Image image = spinnerImages[frameIndex];

            // If we have a reference to the current frame
            if (image != null) {
                // Clear the portion of the screen where the busy indicator is painted [-->]
                graphics.setClip(width - spinnerWidth, 0, spinnerWidth, TextLayout.DEFAULT_FONT_HEIGHT);
                // Draw the busy animation
                graphics.drawImage(image, width - spinnerWidth, 0, Graphics.TOP | Graphics.LEFT);

                // If we are drawing to the back buffer
                if (graphics != screenGraphics) {
                    // The clip set above applies to the buffer, so the whole buffer is copied to
                    // reach the screen. This branch returns before the scroll flags at the end are
                    // cleared, so a pending scroll survives spinner frames.
                    screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Other kinds of repaint request, no need to calculate the focus
            return;
        } // If vector of elements to be drawn is valid
        else if (items != null && (index = items.size()) > 0) {
            // Loop counter in the page for
            int itemIndex = 0;
            // Id of the current item
            int id = 0;
            // Id of a page item
            int valueIndex = 0;
            int size = index;
            int startIndex = 0;
            int stopIndex = 0;
            int assigned = 0;

            // If the application is running on devices without pointer capability
            if (pointerEnabled == false) {
                // Someone has just signalled a scroll-up
                focusItemId = -2;
                // Scrolling up scans from the last item backwards and scrolling down from the
                // first item forwards. With neither flag set, start and stop are both 0, so no
                // item is scanned and the focus index is left as it is. focusItemId is set to -2
                // first, so id-based highlighting below comes only from assignments in this block.
                if (scrollingUp == true) {
                    startIndex = size - 1;
                    stopIndex = -1;
                } // Or the user wants to go down
                else if (scrollingDown == true) {
                    startIndex = 0;
                    stopIndex = size;
                }

                // Look for the next item to be focused
                for (valueIndex = startIndex; valueIndex != stopIndex; ) {
                    // Reference to the ith element in the vector
                    PageItem pageItem = (PageItem) items.elementAt(valueIndex);

                    // Start at the beginning of this row
                    int columnIndex = pageItem.getX();
                    // Y-coordinate of this row
                    int rowIndex = pageItem.getY();
                    // Rows are converted to view coordinates by subtracting one font height per
                    // scrolled row; with a font height of 16, Y 120 at scrollIndex 3 becomes 72.
                    // Only items between LINE_HEIGHT + FONT_HEIGHT and height count as visible
                    // here.
                    rowIndex = rowIndex - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex);

                    // If the item is visible
                    if (rowIndex >= TextLayout.LINE_HEIGHT + TextLayout.DEFAULT_FONT_HEIGHT && rowIndex <= height) {
                        // Type of the page item
                        int type = pageItem.getType();

                        // Focusable items: links, buttons, inputs, radio buttons and check boxes
                        if (type == 1 || type == 2 || type == 3 || type == 5 || type == 4 || type == 6) {
                            int focusedId = 0;
                            int itemId = 0;

                            // Check the direction of scroll
                            if (scrollingUp == true) {
                                // If a new visible non-text item is found
                                if (focusIndex > valueIndex && !(((PageItem) items.elementAt(focusIndex)).getId() == pageItem.getId())) {
                                    // Focus must be shifted to this item
                                    // Item is found to have a focus
                                    assigned = 1;
                                    // This is now our next focuIndex
                                    focusIndex = valueIndex;
                                    // Items sharing an id refer to the same card element
                                    // (activateItem() indexes the cards by id), so reaching
                                    // another part of the focused element does not count as a
                                    // move. The up scan needs a current focus: with focusIndex at
                                    // -1 the test above is never true.
                                    focusItemId = pageItem.getId();
                                    break;
                                }
                            } else if (scrollingDown == true) {
                                // If a new visible non-text item is found
                                if (focusIndex < valueIndex) {
                                    // With no focus both ids stay 0, and the focusIndex == -1 test
                                    // admits the first visible focusable item.
                                    if (focusIndex != -1) {
                                        // Id of the focused item
                                        focusedId = ((PageItem) items.elementAt(focusIndex)).getId();
                                        // Id of this item
                                        itemId = pageItem.getId();
                                    }
                                    // Focus must be shifted to this item
                                    // or end of items has been reached
                                    if (focusedId != itemId || focusIndex == -1) {
                                        // Item is found to have a focus
                                        assigned = 1;
                                        // This is now our next focus index
                                        focusIndex = valueIndex;
                                        focusItemId = pageItem.getId();
                                        break;
                                    }
                                }
                            } // fresh screen rendering
                            else {
                                // Happens if the focusIndex is still -1 i.e.
                                // nothing has been assigned a focus
                                if (focusIndex == -1) {
                                    // Item is found to have a focus
                                    assigned = 1;
                                    // This will be our next focusIndex
                                    focusIndex = valueIndex;
                                    focusItemId = pageItem.getId();
                                    break;
                                }
                            }
                        }
                    }

                    // Shift the focus back one step
                    if (scrollingUp == true) {
                        // The upward scan ends at stopIndex or at the first row above the title
                        // bar, since rows further up cannot be visible.
                        valueIndex--;
                        // Keep looking while the item is below the title bar
                        if (rowIndex >= TextLayout.LINE_HEIGHT) {
                            continue;
                        }
                    } // Want to go down so move the focus a step ahead
                    else if (scrollingDown == true) {
                        // The downward scan ends at stopIndex or at the first row past height -
                        // LINE_HEIGHT.
                        valueIndex++;
                        // Check if we are done with this screen already
                        if (rowIndex <= height - TextLayout.LINE_HEIGHT) {
                            continue;
                        }
                    }
                    break;
                }
                // Focus is not assigned to anything
                if (assigned == 0) {
                    // Scroll-up
                    if (scrollingUp == true) {
                        // We are not done with this document yet as some
                        // items are not yet displayed
                        if (scrollIndex > 0) {
                            // Remember the last focused item
                            if (focusIndex != -1) {
                                // Nothing focusable was reachable, so the view itself moves one
                                // row and the old focus stays highlighted by id. Paging sets the
                                // index on its own, so this single-row step is skipped then.
                                focusItemId = ((PageItem) items.elementAt(focusIndex)).getId();
                            }
                            // Scroll one step unless paging
                            if (pagingUp == false) {
                                scrollIndex--;
                                scrollOffset = scrollIndex * scrollStep;
                            }
                        } // We are done scrolling up
                        else {
                            // Paging reached the top of a page, continue drawing
                            if (pagingUp == true && scrollIndex == 0) {
                            } else {
                                // At the top with nothing left to focus, paint returns before
                                // drawing, so nothing is copied to the screen in this call. Once
                                // paging has reached row 0, the page is still drawn.
                                scrollingUp = false;
                                // Exit the method
                                return;
                            }
                        }
                    } // Scroll-down
                    else if (scrollingDown == true) {
                        if (scrollIndex < maxScrollIndex) {
                            // Remember the last focused item
                            if (focusIndex != -1) {
                                focusItemId = ((PageItem) items.elementAt(focusIndex)).getId();
                            }
                            // No paging down
                            if (pagingDown == false) {
                                scrollIndex++;
                                scrollOffset = scrollIndex * scrollStep;
                            }
                        } // We are done scrolling down
                        else {
                            // Paging reached the bottom of a page, continue drawing
                            if (pagingDown == true && scrollIndex == maxScrollIndex) {
                            } else {
                                // The same rule applies at the bottom: nothing is drawn unless
                                // paging has reached maxScrollIndex.
                                scrollingDown = false;
                                // Exit the method
                                return;
                            }
                        }
                    } else {
                        // Remember the focus if it is valid
                        if (scrollIndex >= 0 && scrollIndex <= maxScrollIndex && focusIndex != -1) {
                            // focusIndex is bounds-checked against the current vector before it is
                            // dereferenced.
                            if (focusIndex < size) {
                                focusItemId = ((PageItem) items.elementAt(focusIndex)).getId();
                            }
                        }
                    }
                } // A new item got the focus while paging
                else {
                    // When the scan did assign a focus during paging, the view also advances one
                    // more row in the paging direction, kept within 0..maxScrollIndex.
                    if (pagingDown == true) {
                        if (scrollIndex < maxScrollIndex) {
                            scrollIndex++;
                        }
                    } else if (pagingUp == true && scrollIndex > 0) {
                        scrollIndex--;
                    }
                }
            }

            // Clear the buffer 
            graphics.setClip(0, 0, width, height);
            // The whole buffer is cleared to white, whatever backgroundColor holds, before the
            // title bar is drawn.
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, width, height);

            // Draw the title once again with very little text content (helps to prevent double buffering flickering)
            graphics.setColor(titleColor);
            Font font = graphics.getFont();
            graphics.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
            // The title is drawn in bold and titleColor, once before and once after the spinner
            // frame.
            graphics.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Draw the image; no frame when the spinner images failed to load
            Image image = (spinnerImages != null) ? spinnerImages[0] : null;

            // If we have a reference to the current frame
            if (image != null) {
                // Clear the portion of the screen where the busy indicator is painted [-->]
                graphics.setClip(width - spinnerWidth, 0, spinnerWidth, TextLayout.DEFAULT_FONT_HEIGHT);
                // Draw the busy animation
                graphics.drawImage(image, width - spinnerWidth, 0, Graphics.TOP | Graphics.LEFT);

                // Restore the clip region
                graphics.setClip(0, 0, width, height);
            }

            // Draw the title for this page
            graphics.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(borderColor);
            graphics.drawLine(0, TextLayout.DEFAULT_FONT_HEIGHT - 1, width, TextLayout.DEFAULT_FONT_HEIGHT - 1);
            // Two one-pixel lines at FONT_HEIGHT - 1 and FONT_HEIGHT separate the title bar from
            // the content, which starts at LINE_HEIGHT.
            graphics.drawLine(0, TextLayout.DEFAULT_FONT_HEIGHT, width, TextLayout.DEFAULT_FONT_HEIGHT);
            // Set the font and color back to default font and color value
            graphics.setFont(font);
            graphics.setColor(textColor);

            // Set clip region
            graphics.setClip(2, TextLayout.LINE_HEIGHT, width - 2, height - TextLayout.LINE_HEIGHT);
            graphics.setColor(backgroundColor);
            // The fill names the whole canvas, but the clip limits it to the content area, so the
            // title bar drawn above survives.
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(textColor);

            // The scroll bar is drawn only when the page needs scrolling, and before the items,
            // which are painted over it.
            if (maxScrollIndex > 0) {
                // Draw the scrollbar onto the screen
                drawScrollBar(graphics);
            }

            // Set once the focus has been moved to a link while scrolling
            int focusShifted = 0;

            // Items are walked from the first on every paint. The break at the end of this loop
            // relies on items being stored in ascending Y.
            for (itemIndex = 0; itemIndex < size; itemIndex++) {
                // Reference to the ith element in the vector;
                PageItem pageItem = (PageItem) items.elementAt(itemIndex);
                // Start at the beginning of this row
                int columnIndex = pageItem.getX();
                // Y-coordinate of this row
                int currentY = pageItem.getY();
                // End Y-coordinate of this row
                int rowIndex = pageItem.getRowIndex();
                // realCurrentY is the item's baseline and realEndY its last row, both in view
                // coordinates. Text is drawn with a BASELINE anchor at realCurrentY.
                int realCurrentY = currentY - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex);
                int realEndY = rowIndex - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex);

                // Type of the page item
                int type = pageItem.getType();
                // Origin tag: find the last item of the group
                if (type == 9) {
                    WmlElement selectedElement = pageItem.getSelectedChild();
                    Stack nodeStack = new Stack();
                    // The stack mirrors the ancestor chain of the latest element, because pushNode
                    // pops until the new element's parent is on top. The group takes following
                    // items until one whose element no longer has the group's element among its
                    // ancestors. Items without a selected child always join.
                    pushNode(nodeStack, selectedElement);
                    PageItem lastItem = pageItem;

                    for (int groupIndex = itemIndex + 1; groupIndex < size; groupIndex++) {
                        // Reference to the ith element in the vector;
                        PageItem subpageItem = (PageItem) items.elementAt(groupIndex);

                        if (groupIndex == itemIndex + 1) {
                            realCurrentY = pageItem.getY() - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex);
                        }

                        WmlElement subSelectedElement = subpageItem.getSelectedChild();
                        if (subSelectedElement != null) {
                            pushNode(nodeStack, subSelectedElement);
                            // If the selected element is no longer the
                            // descendent of original selected element
                            if (!nodeStack.contains(selectedElement)) {
                                break;
                            }
                        }
                        // realEndY below becomes the last member's row plus one font height, so
                        // the group's box covers its final line.
                        lastItem = subpageItem;
                    }

                    // We have now found the last item in this group
                    realEndY = lastItem.getRowIndex() - (TextLayout.DEFAULT_FONT_HEIGHT * scrollIndex) + TextLayout.DEFAULT_FONT_HEIGHT;
                    nodeStack = null;
                }

                // If the item is visible
                if ((realCurrentY >= -TextLayout.LINE_HEIGHT && realCurrentY <= height + TextLayout.DEFAULT_FONT_HEIGHT - TextLayout.LINE_HEIGHT) || realEndY >= -TextLayout.LINE_HEIGHT) {
                    // An item is drawn when its baseline lies between LINE_HEIGHT above the top
                    // and FONT_HEIGHT - LINE_HEIGHT below the bottom. It is also drawn when its
                    // end row is no more than LINE_HEIGHT above the top, which keeps tall items
                    // such as groups drawn after their start has scrolled off.
                    switch (type) {
                        // Card background
                        case -1:
                            ViewStyle cardStyle = pageItem.getStyle();
                            // For the card item, the style's backgroundColor is the background
                            // color, with -1 meaning none. The content area is refilled and the
                            // scroll bar redrawn over it. backgroundColor then takes the new
                            // color, so later items skip matching fills and focused items draw
                            // their text in it. showPage() resets it to white.
                            if (cardStyle != null && cardStyle.backgroundColor != -1 && cardStyle.backgroundColor != backgroundColor) {
                                graphics.setColor(cardStyle.backgroundColor);
                                graphics.fillRect(0, TextLayout.LINE_HEIGHT, width, height - TextLayout.LINE_HEIGHT);
                                if (maxScrollIndex > 0) {
                                    drawScrollBar(graphics);
                                }
                                backgroundColor = cardStyle.backgroundColor;
                            }
                            break;
                        // Simple text
                        case 0:
                            // Save the existing font
                            Font oldFont = graphics.getFont();
                            // Save the existing color
                            int oldColor = graphics.getColor();

                            // Lookup style attributes
                            ViewStyle style = pageItem.getStyle();
                            // Without a style, the item's own font is used when it has one;
                            // otherwise the current font stays.
                            Font itemFont = oldFont;

                            // Check if the text has been specified a style on presentation
                            if (style == null) {
                                // Valid font for this pageItem was found
                                itemFont = pageItem.getFont();

                                // A valid font has been set for this item
                                if (itemFont != null) {
                                    graphics.setFont(itemFont);
                                }
                            } // Text with style has to be considered
                            else {
                                // Style was enabled
                                itemFont = Font.getFont(style.face, style.fontStyle, style.size);
                                // Assign the font for drawing this item
                                graphics.setFont(itemFont);

                                // If the background color of the item is other than one currently 
                                // set on the graphics context
                                if (style.backgroundColor != -1 && style.backgroundColor != backgroundColor) {
                                    // Set color of the item
                                    graphics.setColor(style.backgroundColor);
                                    // Fill the background of the item
                                    graphics.fillRect(columnIndex, realCurrentY + 3, pageItem.getColumnIndex() - columnIndex, itemFont.getHeight() - 3);
                                }
                                // Set color of the item
                                graphics.setColor(textColor);
                            }
                            // Draw the page item onto the screen
                            graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                            // Reset color back to old color
                            graphics.setColor(oldColor);
                            // Restore the last font settings
                            graphics.setFont(oldFont);

                            break;
                        // Hyper text. Focusable. Has a selectedItem state.
                        case 1:
                            // Graphics font settings prior to rendering
                            Font lastFont = graphics.getFont();

                            // Lookup style attributes
                            style = pageItem.getStyle();
                            itemFont = lastFont;
                            // Check if the text has been specified a style on presentation
                            if (style == null) {
                                // Get the font assigned to this page item
                                itemFont = pageItem.getFont();
                                // A valid font has been set for this item
                                if (itemFont != null) {
                                    // Assign the font for drawing this item
                                    graphics.setFont(itemFont);
                                }
                            } // Text with style has to be considered
                            else {
                                // Style was enabled
                                itemFont = Font.getFont(style.face, style.fontStyle, style.size);
                                // Assign the font for drawing this item
                                graphics.setFont(itemFont);
                            }

                            // If this item has no focus
                            if (itemIndex != focusIndex && focusItemId != pageItem.getId()) {
                                // Set color of the item
                                graphics.setColor(linkColor);
                                // Set underlined style of text
                                graphics.setFont(Font.getFont(itemFont.getFace(), (itemFont.getStyle() | Font.STYLE_UNDERLINED), itemFont.getSize()));
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                // Set color back to its default value
                                graphics.setColor(textColor);
                            } else {
                                // While scrolling the first focused part of the link takes the focus
                                if ((scrollingUp == true || scrollingDown == true) && focusShifted == 0) {
                                    // A link is highlighted when its index is focusIndex or its id
                                    // equals focusItemId, so every line of a focused element is
                                    // drawn highlighted. While scrolling, the first highlighted
                                    // part reached here, the topmost one drawn, becomes
                                    // focusIndex.
                                    focusIndex = itemIndex;
                                    focusShifted = 1;
                                }

                                // Set color of text not visited yet
                                graphics.setColor(textColor);
                                // Fill the background the item itself
                                graphics.fillRect(columnIndex, realCurrentY + 1 - itemFont.getBaselinePosition(), pageItem.getColumnIndex() - columnIndex, itemFont.getHeight());
                                // Selected text colour
                                graphics.setColor(selectedTextColor);
                                // Set underlined style of text
                                graphics.setFont(Font.getFont(itemFont.getFace(), (itemFont.getStyle() | Font.STYLE_UNDERLINED), itemFont.getSize()));
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                // Set color back to regular text color
                                graphics.setColor(textColor);
                                // selectedItem is refreshed from the focused item on every paint,
                                // so the FIRE key and the input box act on the item last drawn
                                // focused.
                                selectedItem = pageItem;
                            }

                            // Restore the last font settings
                            graphics.setFont(lastFont);
                            break;

                        // Inline hyper text drawn as a button
                        case 2:
                            // Save the existing font
                            oldFont = graphics.getFont();

                            // If this item has no focus
                            if (itemIndex != focusIndex && focusItemId != pageItem.getId()) {
                                // Set color of the item
                                graphics.setColor(linkColor);
                                // Draw hyper text field boundary
                                graphics.drawRoundRect(columnIndex, realCurrentY, pageItem.getColumnIndex() - columnIndex, oldFont.getHeight() - 2, 2, 2);
                                // Set color back to regular text color
                                graphics.setColor(textColor);
                                // Draw the page item onto the screen whenever it is in a non-focused state
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                            } else {
                                // Selected button color
                                graphics.setColor(selectedTextColor);
                                // Fill the background the item itself
                                graphics.fillRoundRect(columnIndex, realCurrentY, pageItem.getColumnIndex() - columnIndex, oldFont.getHeight() - 2, 2, 2);
                                // Clear color
                                graphics.setColor(backgroundColor);
                                // Draw the page item onto the screen in the focused state
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                // Set color back to regular text color
                                graphics.setColor(textColor);
                            }
                            break;
                        // Text input
                        case 3:
                            // Graphics font settings prior to rendering
                            lastFont = graphics.getFont();
                            // If this item has a focus
                            if (focusIndex == itemIndex) {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // Draw text input field boundary
                                graphics.drawRect(columnIndex, realCurrentY, textWidth - columnIndex - 2, lastFont.getHeight() + 5);
                                // Character array to be used for drawing the text buffer
                                char[] buffer = (char[]) pageItem.getData();

                                // Only draw the text if there is some characters in the array
                                if (buffer.length > 0) {
                                    // Draw the page item onto the screen
                                    graphics.drawChars(buffer, pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY + TextLayout.DEFAULT_FONT_HEIGHT, Graphics.BASELINE | Graphics.LEFT);
                                }
                                // Text boxes take focus by index only, not by id. Inside this
                                // case, the local char array named buffer hides the back-buffer
                                // field. The box top is at realCurrentY and the text baseline one
                                // font height lower.
                                selectedItem = pageItem;
                            } // If no focus
                            else {
                                // Set color of the item
                                graphics.setColor(boxColor);
                                // Draw text input field boundary
                                graphics.drawRect(columnIndex, realCurrentY, textWidth - columnIndex - 2, lastFont.getHeight() + 5);
                                // Character array to be used for drawing the text buffer
                                char[] buffer = (char[]) pageItem.getData();

                                // Only draw the text if there is some characters in the array
                                if (buffer.length > 0) {
                                    // Draw the page item onto the screen
                                    graphics.drawChars(buffer, pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY + TextLayout.DEFAULT_FONT_HEIGHT, Graphics.BASELINE | Graphics.LEFT);
                                }
                                // Set color back to regular text color
                                graphics.setColor(textColor);
                            }
                            // Restore the last font settings
                            graphics.setFont(lastFont);
                            break;
                        // Password input
                        case 4:
                            // Graphics font settings prior to rendering
                            lastFont = graphics.getFont();
                            // If this item has a focus
                            if (focusIndex == itemIndex) {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // Draw password input field boundary
                                graphics.drawRect(columnIndex, realCurrentY, textWidth - columnIndex - 2, lastFont.getHeight() + 5);
                                // Character array to be used for drawing the text buffer
                                char[] buffer = (char[]) pageItem.getData();

                                // Only draw the text if there is some characters in the array
                                if (buffer.length > 0) {
                                    // Draw the page item onto the screen
                                    graphics.drawChars(buffer, pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY + TextLayout.DEFAULT_FONT_HEIGHT, Graphics.BASELINE | Graphics.LEFT);
                                }
                                // Masking happens in commandAction() when the text is saved; this
                                // case draws the stored characters as they are.
                                selectedItem = pageItem;
                            } // If no focus
                            else {
                                // Set color of the item
                                graphics.setColor(boxColor);
                                // Draw password input field boundary
                                graphics.drawRect(columnIndex, realCurrentY, textWidth - columnIndex - 2, lastFont.getHeight() + 5);
                                // Character array to be used for drawing the text buffer
                                char[] buffer = (char[]) pageItem.getData();

                                // Only draw the text if there is some characters in the array
                                if (buffer.length > 0) {
                                    // Draw the page item onto the screen
                                    graphics.drawChars(buffer, pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY + TextLayout.DEFAULT_FONT_HEIGHT, Graphics.BASELINE | Graphics.LEFT);
                                }
                                // Set color back to regular text color
                                graphics.setColor(textColor);
                            }
                            // Restore the last font settings
                            graphics.setFont(lastFont);
                            break;
                        // Radio button
                        case 5:
                            // Save the existing font
                            oldFont = graphics.getFont();
                            // Using this font size calculate the diameter of the circle
                            int dia = oldFont.getHeight() - 2;

                            // If this item has no focus
                            if (itemIndex != focusIndex && focusItemId != pageItem.getId()) {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);

                                if (!pageItem.isFocusable()) {
                                    if (pageItem.isChecked()) {
                                        // Markers are drawn at x = 2 only for items whose
                                        // isFocusable() returns false, and isChecked() chooses a
                                        // filled dot or an empty circle. With a font height of 16
                                        // the circle is 14 pixels across and the dot 10, inset by
                                        // 2.
                                        graphics.drawArc(2, realCurrentY - oldFont.getBaselinePosition(), dia, dia, 0, 360);
                                        graphics.fillArc(4, realCurrentY + 2 - oldFont.getBaselinePosition(), dia - 4, dia - 4, 0, 360);
                                    } else {
                                        graphics.drawArc(2, realCurrentY - oldFont.getBaselinePosition(), dia, dia, 0, 360);
                                    }
                                }

                            } else {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // The background of this button is filled with current color
                                graphics.fillRect(columnIndex, realCurrentY - oldFont.getBaselinePosition(), pageItem.getColumnIndex() - columnIndex, oldFont.getHeight() - 2);
                                // Text color
                                graphics.setColor(backgroundColor);
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                graphics.setColor(textColor);

                                if (!pageItem.isFocusable()) {
                                    // If this item has been selected
                                    if (pageItem.isChecked()) {
                                        graphics.drawArc(2, realCurrentY - oldFont.getBaselinePosition(), dia, dia, 0, 360);
                                        graphics.fillArc(4, realCurrentY + 2 - oldFont.getBaselinePosition(), dia - 4, dia - 4, 0, 360);
                                    } // If not selected, draw only circle but nothing in it
                                    else {
                                        graphics.drawArc(2, realCurrentY - oldFont.getBaselinePosition(), dia, dia, 0, 360);
                                    }
                                    // Assign it as a focused item
                                    selectedItem = pageItem;
                                }
                            }

                            // Restore the last font settings
                            graphics.setFont(oldFont);
                            break;
                        // Check box
                        case 6:
                            // Save the existing font
                            oldFont = graphics.getFont();
                            // Using this font size calculate the size of the box
                            int boxSize = oldFont.getHeight() - 3;

                            // If this item has no focus
                            if (itemIndex != focusIndex && focusItemId != pageItem.getId()) {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                // Set color back to regular text color
                                graphics.setColor(textColor);

                                if (!pageItem.isFocusable()) {
                                    if (pageItem.isChecked()) {
                                        // A checked box is a square crossed by both diagonals;
                                        // with a font height of 16 the square is 13 pixels.
                                        graphics.drawRect(2, realCurrentY - oldFont.getBaselinePosition(), boxSize, boxSize);
                                        graphics.drawLine(2, realCurrentY - oldFont.getBaselinePosition(), 2 + boxSize, realCurrentY + boxSize - oldFont.getBaselinePosition());
                                        graphics.drawLine(2 + boxSize, realCurrentY - oldFont.getBaselinePosition(), 2, realCurrentY + boxSize - oldFont.getBaselinePosition());
                                    } else {
                                        graphics.drawRect(2, realCurrentY - oldFont.getBaselinePosition(), boxSize, boxSize);
                                    }
                                }

                            } else {
                                // Set color of the item
                                graphics.setColor(textColor);
                                // The background of this button is filled with current color
                                graphics.fillRect(columnIndex, realCurrentY - oldFont.getBaselinePosition(), pageItem.getColumnIndex() - columnIndex, oldFont.getHeight() - 2);
                                // Text color
                                graphics.setColor(backgroundColor);
                                // Draw the page item onto the screen
                                graphics.drawChars((char[]) pageItem.getData(), pageItem.getLineIndex(), pageItem.getSpanCount(), columnIndex, realCurrentY, Graphics.BASELINE | Graphics.LEFT);
                                // Set color back to regular text color
                                graphics.setColor(textColor);

                                if (!pageItem.isFocusable()) {
                                    // If this item has been selected
                                    if (pageItem.isChecked()) {
                                        graphics.drawRect(2, realCurrentY - oldFont.getBaselinePosition(), boxSize, boxSize);
                                        graphics.drawLine(2, realCurrentY - oldFont.getBaselinePosition(), 2 + boxSize, realCurrentY + boxSize - oldFont.getBaselinePosition());
                                        graphics.drawLine(2 + boxSize, realCurrentY - oldFont.getBaselinePosition(), 2, realCurrentY + boxSize - oldFont.getBaselinePosition());
                                    } // If not selected, draw only the box but nothing in it
                                    else {
                                        graphics.drawRect(2, realCurrentY - oldFont.getBaselinePosition(), boxSize, boxSize);
                                    }
                                    // Assign it as a focused item
                                    selectedItem = pageItem;
                                }
                            }

                            // Restore the last font settings
                            graphics.setFont(oldFont);
                            break;

                        // Image
                        case 7:
                            // Retrieve the image data from the page item
                            Image itemImage = (Image) pageItem.getData();
                            // Now draw the matching icon on the screen
                            graphics.drawImage(itemImage, columnIndex, realCurrentY, Graphics.TOP | Graphics.LEFT);
                            // Images use a TOP anchor, so realCurrentY is their top edge rather
                            // than a baseline.
                            break;
                        // Origin tag
                        case 9:
                            // For a group, backgroundColor is the fill color and borderColor the
                            // border color, each with -1 meaning none. A border without a color
                            // takes the background color. Both start 5 pixels below realCurrentY
                            // and are realEndY - realCurrentY pixels high.
                            ViewStyle originStyle = pageItem.getStyle();

                            // If style attribute is set and it is not the current background
                            if (originStyle.backgroundColor != -1 && originStyle.backgroundColor != backgroundColor) {
                                // Set color of this item
                                graphics.setColor(originStyle.backgroundColor);
                                // Fill the area of the group
                                graphics.fillRect(3, realCurrentY + 5, textWidth, realEndY - realCurrentY);
                            }

                            if (originStyle.borderColor != -1) {
                                // Set color of this item
                                graphics.setColor(originStyle.borderColor);
                            } // Background color
                            else {
                                // Set color of this item
                                graphics.setColor(backgroundColor);
                            }

                            // Draw border around the item
                            graphics.drawRect(2, realCurrentY + 5, textWidth, realEndY - realCurrentY);
                            break;
                        default:
                            break;
                    }
                }
                // If the Y location of the row is below the visible region then exit loop
                if (realCurrentY > height + TextLayout.DEFAULT_FONT_HEIGHT - TextLayout.LINE_HEIGHT) {
                    // Given ascending Y order, no later item can be visible.
                    break;
                }
            }
        } // The vector of items is empty
        else {
            // Clear the buffer 
            graphics.setClip(0, 0, width, height);
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, width, height);

            // Draw the title once again with very little text content (helps to prevent double buffering flickering)
            graphics.setColor(titleColor);
            Font font = graphics.getFont();
            graphics.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));

            // Draw the image; no frame when the spinner images failed to load
            Image image = (spinnerImages != null) ? spinnerImages[0] : null;

            // If we have a reference to the current frame
            if (image != null) {
                // Clear the portion of the screen where the busy indicator is painted [-->]
                graphics.setClip(width - spinnerWidth, 0, spinnerWidth, TextLayout.DEFAULT_FONT_HEIGHT);
                // Draw the busy animation
                graphics.drawImage(image, width - spinnerWidth, 0, Graphics.TOP | Graphics.LEFT);

                // Restore the clip region
                graphics.setClip(0, 0, width, height);
            }

            // Draw the title once again with actual text content
            graphics.drawString("jBrowser", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(borderColor);
            graphics.drawLine(0, TextLayout.DEFAULT_FONT_HEIGHT - 1, width, TextLayout.DEFAULT_FONT_HEIGHT - 1);
            graphics.drawLine(0, TextLayout.DEFAULT_FONT_HEIGHT, width, TextLayout.DEFAULT_FONT_HEIGHT);
            // Set the font and color back to default font and color value
            graphics.setFont(font);
            graphics.setColor(textColor);

            // The about screen is shown only until showPage() runs for the first time, since that
            // clears firstShow.
            if (firstShow == true) {
                // Show the about screen
                drawAboutScreen(graphics);
            }
            // Set clipping region
            graphics.setClip(2, TextLayout.LINE_HEIGHT, width - 2, height - TextLayout.LINE_HEIGHT);
        }

        // If we are drawing to the back buffer
        if (graphics != screenGraphics) {
            // Draw the back buffer to the actual display
            screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Reset various flags
        scrollingUp = false;
        // Each full paint clears both scrolling flags, so one key press moves the focus at most
        // once.
        scrollingDown = false;
    }

    /**
     * Paints the vertical scroll bar in the drawing area.
     */
    private void drawScrollBar(Graphics g) {

        // The track is three one-pixel lines at width - 8 to width - 6, running from the title bar
        // down. The thumb is SCROLL_BAR_WIDTH wide from width - 12, scrollStep high, and
        // scrollOffset below LINE_HEIGHT. On a 176-pixel canvas the track lies at x 168..170 and
        // the thumb at 164..173. The current color is used, so callers set it first.
        g.drawLine(width - SCROLL_BAR_WIDTH + 2, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 2, height);
        g.drawLine(width - SCROLL_BAR_WIDTH + 3, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 3, height);
        g.drawLine(width - SCROLL_BAR_WIDTH + 4, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 4, height);
        g.fillRect(width - SCROLL_BAR_WIDTH - 2, TextLayout.LINE_HEIGHT + scrollOffset, SCROLL_BAR_WIDTH, scrollStep);
    }

    /**
     * Clears and repaints the scroll bar area.
     */
    private void clearScrollBar(Graphics g) {
        // Nothing is drawn once the thumb offset reaches the canvas height. The offset is
        // recomputed from scrollIndex first, so index changes made by a drag take effect. The
        // cleared strip starts at width - 15, the same edge the pointer handlers treat as the bar.
        if (scrollOffset < height) {
            // New offset
            scrollOffset = scrollIndex * scrollStep;
            // Clear the portion of the screen where the scroll bar will be painted
            g.setClip(width - SCROLL_BAR_WIDTH - 5, TextLayout.LINE_HEIGHT, SCROLL_BAR_WIDTH + 5, height - TextLayout.LINE_HEIGHT);
            // The strip is cleared to white rather than to backgroundColor.
            g.setColor(0x00FFFFFF);
            g.fillRect(width - SCROLL_BAR_WIDTH - 5, TextLayout.LINE_HEIGHT, SCROLL_BAR_WIDTH + 5, height - TextLayout.LINE_HEIGHT);
            g.setColor(scrollBarColor);
            g.drawLine(width - SCROLL_BAR_WIDTH + 2, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 2, height);
            g.drawLine(width - SCROLL_BAR_WIDTH + 3, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 3, height);
            g.drawLine(width - SCROLL_BAR_WIDTH + 4, TextLayout.LINE_HEIGHT, width - SCROLL_BAR_WIDTH + 4, height);
            g.fillRect(width - SCROLL_BAR_WIDTH - 2, TextLayout.LINE_HEIGHT + scrollOffset, SCROLL_BAR_WIDTH, scrollStep);
        }
    }

    /**
     * Displays the about page of the browser.
     * @param graphics Drawing context.
     */
    public void drawAboutScreen(Graphics graphics) {
        // Starting Y-location
        int startY = TextLayout.DEFAULT_FONT_HEIGHT;
        // Y-coordinate of the text
        int currentY = 0;

        // Load the icon for displaying inside the browser
        Image image = null;
        // Without the icon, the text starts one font height below startY.
        int imageHeight = TextLayout.DEFAULT_FONT_HEIGHT;

        try {
            // Create image from the image file
            image = Image.createImage("/icons/torsalio.png");
        } catch (Exception e) {
        }

        if (image != null) {
            // Width of the image
            int imageWidth = image.getWidth();
            // Calculate the height of the image
            imageHeight = image.getHeight();
            // Calculate the X location
            int imageX = (width - imageWidth) / 2;

            // Move the icon below the title bar
            startY += 5;

            // Draw the icon on the canvas
            graphics.drawImage(image, imageX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // String to be displayed on the screen
        String string = "jBrowser";
        // Graphics font settings prior to rendering
        Font font = graphics.getFont();
        // Switch the font required for displaying title bar
        Font newFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        // Assign the font for drawing this item
        graphics.setFont(newFont);
        // Set color of the item
        graphics.setColor(0x00000000);
        int stringWidth = newFont.stringWidth(string);
        // Strings are centered on the full width; a 60-pixel string on a 176-pixel canvas starts
        // at (176 - 60) / 2 = 58.
        int stringX = (width - stringWidth) / 2;
        currentY = startY + imageHeight;
        // Draw the application title
        graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);

        string = "Version 1.0.4";
        stringWidth = newFont.stringWidth(string);
        stringX = (width - stringWidth) / 2;
        currentY = currentY + TextLayout.DEFAULT_FONT_HEIGHT;
        // Draw the version
        graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);

        string = "(C)Copyright Northwind Labs";
        stringWidth = newFont.stringWidth(string);
        // When the notice is wider than the text area, it is split across lines.
        if (stringWidth > textWidth) {
            string = "(C)Copyright";
            stringWidth = newFont.stringWidth(string);
            stringX = (width - stringWidth) / 2;
            currentY += TextLayout.DEFAULT_FONT_HEIGHT;
            // Draw the copyright notice
            graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);

            string = "Northwind Labs";
            stringWidth = newFont.stringWidth(string);
            if (stringWidth > textWidth) {
                string = "Northwind";
                stringWidth = newFont.stringWidth(string);
                stringX = (width - stringWidth) / 2;
                currentY += TextLayout.DEFAULT_FONT_HEIGHT;
                graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);

                string = "Labs";
                stringWidth = newFont.stringWidth(string);
                stringX = (width - stringWidth) / 2;
                currentY += TextLayout.DEFAULT_FONT_HEIGHT;
                graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);
            } else {
                stringX = (width - stringWidth) / 2;
                currentY += TextLayout.DEFAULT_FONT_HEIGHT;
                // Draw the copyright holder
                graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            stringX = (width - stringWidth) / 2;
            currentY += TextLayout.DEFAULT_FONT_HEIGHT;
            // Draw the copyright notice
            graphics.drawString(string, stringX, currentY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Override of this method. 
     */
    public void showNotify() {
        // Showing the canvas restarts the animation from the first frame index.
        frameIndex = 0;
    }

    /**
     * Starts the browser busy indicator
     */
    public void startSpinner() {
        // Start the animation thread
        thread = new Thread(this);
        // frameIndex is reset before the thread starts. run() advances it before drawing, so the
        // first frame shown is (0 + 1) % 2 = 1, the second image.
        frameIndex = 0;
        thread.start();
    }

    /**
     * Entry point of the thread which handles the 
     * regular update of the status bar with the images. 
     */
    public void run() {
        // The delay in milli seconds
        int delay = 300;

        try {
            // Spin till the thread is destroyed; run() queued by callSerially on the event thread,
            // or a spinner that a newer one replaced, does not spin
            while (thread == Thread.currentThread()) {
                // Increment the index of the frame
                frameIndex = (frameIndex + 1) % spinnerImages.length;
                // spinning is true only across the synchronous repaint below, so exactly that
                // paint takes the spinner-only branch.
                spinning = true;
                // Draw the new image
                this.repaint();
                // Render the display
                this.serviceRepaints();
                spinning = false;
                // Frames change every 300 ms. Loading is checked after the sleep, so at least one
                // frame is shown per run.
                Thread.sleep(delay);

                // Check the loading status, has it completed?
                if (browser.getLoading() == false) {
                    spinning = false;
                    // Clearing the field ends this loop. Since the test reads the volatile field,
                    // a change made by another thread also ends it.
                    thread = null;
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the animation with spinning
            // cleared, so later paints do not stay in the spinner branch.
            spinning = false;
        }

        // A full repaint after the loop redraws the page without the spinner. When run() is
        // entered with no thread set, these two calls are all it does.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Loads the specified URL through the browser.
     *
     * @param method Method could be GET or POST.
     * @param url URL of the document.
     * @param postData Data to be posted.
     */
    private void loadUrl(final int method, final String url, final String postData) {
        // Load the new document
        browser.loadUrl(method, url, postData);
    }

    /**
     * When an WML element is activated, this function takes the
     * appropriate action to fulfill the task of the activation.
     *
     * @param pageItem Instance of <code>PageItem</code>.
     */
    public void activateItem(PageItem pageItem) {
        // Return if the pageItem is invalid
        if (pageItem == null) {
            return;
        }
        // Current page
        Vector cards = browser.getCards();
        // Collection of links
        Vector links = browser.getLinks();
        // ID of the current page item
        int id = pageItem.getId();
        // Reference to the task element
        WmlElement wmlElement = (WmlElement) cards.elementAt(id);

        // Return if there is no reference to the element
        if (wmlElement == null) {
            // An id with no element behind it does nothing. Item ids index the card element
            // vector, and the same id selects attributes in the link collection.
            return;
        }

        // Type of the WMLElement
        int type = wmlElement.getTagIndex();
        // If this is a 'go' action
        if (type == 3) {
            // Form fields are committed to variables before the task runs, so the task sees the
            // current radio and check box state. setStopped(true) precedes each renderer call
            // here.
            commitFormFields();
            renderer.setStopped(true);
            renderer.performTaskOperation(cards, id, links,
                    browser.getCurrentUrl(), null);
            // selectedItem is cleared so a later FIRE does not reactivate an item from the old
            // page.
            selectedItem = null;
        } // If an URL has been associated with this item
        else if (type == 2) {
            // Variables are expanded before the '#' test, so an expanded value can refer to a card
            // in the current document.
            String href = HttpUtil.expandVariables(HttpUtil.findValue(links, id, 14));

            // And an internal WML page is being referred
            if (href != null && href.startsWith("#")) {
                // If this is a form submission mode
                if (mode == 0) {
                    // Card references are followed only in mode 0; otherwise the activation does
                    // nothing.
                    commitFormFields();
                    renderer.setStopped(true);
                    renderer.navigateToCard(href.substring(1),
                            cards, links, browser.getCurrentUrl(), false, null);
                    selectedItem = null;
                }
            } else if (href != null) {
                commitFormFields();
                // If this is a form submission mode
                if (mode == 0) {
                    // The link is resolved against the current URL only in mode 0; otherwise it is
                    // passed on as written.
                    href = HttpUtil.resolveUrl(browser.getCurrentUrl(), href);
                }
                // Load the specified URL
                loadUrl(jBrowser.REQUEST_GET, href, null);
                selectedItem = null;
            }
        } // Input elements
        else if (type == 22) {
            // Item type of the input field
            int inputType = pageItem.getType();

            // if this page item is text or password input, activate the input text box
            if (inputType == 3 || inputType == 4) {
                // Setting the string to the text box
                inputBox.setString(pageItem.getHint());
                // The box is prefilled with the hint, which holds the full unmasked text.
                browser.showScreen(inputBox);
            } // Radio button
            else if (inputType == 5) {
                // If the item is already checked, nothing changes
                if (pageItem.isChecked() == false) {
                    // The item is marked before the group is cleared. clearRadioGroup() skips
                    // items with the same id, so the choice survives, and an already selected
                    // button is left alone.
                    pageItem.setChecked(true);
                    clearRadioGroup(pageItem);
                    this.repaint();
                    this.serviceRepaints();
                }
            } // Check box: toggle the selection
            else if (inputType == 6) {
                if (pageItem.isChecked() == false) {
                    pageItem.setChecked(true);
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    pageItem.setChecked(false);
                    this.repaint();
                    this.serviceRepaints();
                }
            } // If this is a text link
            else if (inputType == 1) {
                // Reset the selectedItem
                selectedItem = null;
            }
        } // Select options
        else if (type == 28) {
            // Item type of the input field
            int inputType = pageItem.getType();

            // Single-select option
            if (inputType == 5) {
                // If the item is already checked, then don't send any data
                // If not send the data
                if (pageItem.isChecked() == false) {
                    // If this is a form submission mode
                    if (mode == 0) {
                        // Reset the flag for other elements in the group
                        // The index of the current item in the vector
                        int anchor = pageItem.getAnchorIndex();
                        // Size of the vector
                        int length = items.size();
                        // Key value of the item
                        String key = pageItem.getName();
                        // Index name of the item
                        String indexName = pageItem.getTitle();
                        // Depth of the item
                        int depth = pageItem.getDepth();

                        // Mark the item as selected / checked
                        pageItem.setChecked(true);

                        // Iterate through each items in the vector
                        for (int itemIndex = 0; itemIndex < length; itemIndex++) {
                            // retrieve the ith item
                            PageItem itemPageItem = (PageItem) items.elementAt(itemIndex);
                            // Key value of the item
                            String itemKey = itemPageItem.getName();
                            // Index name of the item
                            String itemIndexName = itemPageItem.getTitle();

                            // If this element is an item in the same group
                            if (key != null && itemKey != null && itemKey.compareTo(key) == 0) {
                                // Check if the anchor index attribute
                                // and depth value are the same
                                if (itemPageItem.getAnchorIndex() == anchor && depth != itemPageItem.getDepth()) {
                                    // Disable this item
                                    itemPageItem.setChecked(false);
                                }
                            } // Check the item belonging to same group relative to
                            // its index name
                            else if (indexName != null && itemIndexName != null && itemIndexName.compareTo(indexName) == 0) {
                                // Check if the anchor index attribute
                                // and depth value are the same
                                if (itemPageItem.getAnchorIndex() == anchor && depth != itemPageItem.getDepth()) {
                                    // Disable this item
                                    itemPageItem.setChecked(false);
                                }
                            }
                        }
                    }
                    // In mode 0 the chosen option is marked and the other options of its group are
                    // cleared. A group member shares the name, or else the title, and the anchor
                    // index, but has a different depth. Outside mode 0 nothing is marked, yet the
                    // group is still repainted and submitted.
                    this.repaint();
                    this.serviceRepaints();
                    // Retrieve parent, submit it
                    submitGroup(cards, id, links);
                }
            } // Multi-select option
            else if (inputType == 6) {
                // Option item is already selected
                if (pageItem.isChecked()) {
                    // First clear the selected state of the item
                    pageItem.setChecked(false);
                    // Multi-select options toggle and submit the group on every activation.
                    this.repaint();
                    this.serviceRepaints();
                    // Retrieve parent, submit it
                    submitGroup(cards, id, links);
                } else {
                    // Mark the element as selected
                    pageItem.setChecked(true);
                    this.repaint();
                    this.serviceRepaints();
                    // Retrieve parent, submit it
                    submitGroup(cards, id, links);
                }
            }
        } // Task element
        else if (type == 16) {
            // Task elements follow the same commit-then-perform order as the branch above.
            commitFormFields();
            renderer.setStopped(true);
            renderer.performTaskOperation(cards, id, links,
                    browser.getCurrentUrl(), null);
        }
    }

    /**
     * Group of activated items are to be sent for processing
     * @param cards WAE Card
     * @param groupIndex Index of the select item in the group
     * @param links Vector of HTTP links
     */
    private void submitGroup(Vector cards, int groupIndex, Vector links) {
        // Reference to the element that has been clicked
        WmlElement selectedElement = (WmlElement) cards.elementAt(groupIndex);

        // If the element is valid
        if (selectedElement != null) {
            // Original URL
            String url = HttpUtil.findValue(links, groupIndex, 30);
            // If there is no URL
            if (url == null) {
                // Without a URL, the following card elements are scanned for a task element.
                Stack nodeStack = new Stack();
                pushNode(nodeStack, selectedElement);

                // If there is no URL then this origin tag must contain a 'go'
                int size = cards.size();
                int index = groupIndex + 1;

                for (index = groupIndex + 1; index < size; index++) {
                    pushNode(nodeStack, (WmlElement) cards.elementAt(index));
                    if (nodeStack.contains(selectedElement) == false) {
                        // No 'go' tag obviously nothing to execute
                        break;
                    }
                    WmlElement wmlElement = (WmlElement) cards.elementAt(index);
                    // If we have found a task element
                    if (wmlElement.getTagIndex() == 26) {
                        // The task is performed for the group's own index, not for the index where
                        // the task was found, and only the first match is used.
                        commitFormFields();
                        renderer.setStopped(true);
                        renderer.performTaskOperation(cards, groupIndex, links,
                                browser.getCurrentUrl(), null);
                        break;
                    }
                }
                nodeStack = null;
            } // Traversing the link
            else {
                // Resolve any variable expansion
                url = HttpUtil.expandVariables(url);
                // Fields are committed before either kind of navigation.
                commitFormFields();

                // Load the new document
                if (url.startsWith("#")) {
                    // Navigate to the card
                    renderer.setStopped(true);
                    renderer.navigateToCard(url.substring(1),
                            cards, links, browser.getCurrentUrl(), false, null);
                } // New url
                else {
                    // Load this URL
                    loadUrl(jBrowser.REQUEST_GET, HttpUtil.resolveUrl(browser.getCurrentUrl(), url),
                            null);
                }
                url = null;
            }
        }
    }

    /**
     * Reset the selected option group item.
     * @param itemPageItem Instance of <code>PageItem</code>.
     */
    private void clearRadioGroup(PageItem itemPageItem) {
        // Id of the supplied item
        int itemId = itemPageItem.getId();
        // Name of the supplied item
        String itemName = itemPageItem.getName();
        // Index of the page item
        int itemIndex = -1;
        // Length of the vector
        int length = -1;

        // Check if vector is valid
        if (items != null && (length = items.size()) > 0) {
            // Iterate through the vector
            for (itemIndex = 0; itemIndex < length; itemIndex++) {
                // Retrieve a reference to the ith item
                PageItem pageItem = (PageItem) items.elementAt(itemIndex);
                // Check if this item is an radio button
                if (pageItem.getType() == 5) {
                    // Name of the current page item
                    String name = pageItem.getName();
                    // If both element have a name attribute
                    if (name != null && itemName != null) {
                        // Id value of the element
                        int pageItemId = pageItem.getId();

                        // Case-sensitive name match
                        // and if this is not a supplied item
                        if (name.compareTo(itemName) == 0 && pageItemId != itemId) {
                            // Only radio buttons with exactly the same name and a different id are
                            // cleared; unnamed buttons are never touched.
                            if (pageItem.isChecked() == true) {
                                pageItem.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the values of the selected options into the browser variables.
     */
    private void commitFormFields() {
        // Index of the page item
        int itemIndex = -1;
        // Length of the vector
        int length = -1;

        // Check if vector is valid
        if (items != null && (length = items.size()) > 0) {
            // Name of the current page item
            String name = null;
            String itemName = null;
            // Store the values of multiSelect attributes
            StringBuffer pageItemBuffer = null;
            StringBuffer nameBuffer = null;
            // Type of the item
            int type = -1;
            int anchor = -1;

            // Iterate through the vector
            for (itemIndex = 0; itemIndex < length; itemIndex++) {
                // Retrieve a reference to the ith item
                PageItem pageItem = (PageItem) items.elementAt(itemIndex);
                // Type of the item
                type = pageItem.getType();

                // Radio button
                if (type == 5) {
                    // Check if the item is checked
                    if (pageItem.isChecked() == true) {
                        // Name of the current page item; name and itemName stay with the check
                        // boxes, whose collected values they are flushed under
                        String radioName = pageItem.getName();
                        // If this is a form submission mode
                        if (mode == 0) {
                            // Only mode 0 writes variables. A selected radio button writes its
                            // hint to the variable of its name, with a missing hint written as "".
                            // Without a name, the variable named by its title receives its depth
                            // as a decimal string.
                            if (radioName != null) {
                                // Hint value i.e the value
                                String valueString = pageItem.getHint();
                                // If no value is specified for the option item
                                if (valueString == null) {
                                    valueString = "";
                                }
                                HttpUtil.assignVariable(radioName, valueString);
                            } else {
                                // Title of the pageItem
                                String radioTitle = pageItem.getTitle();
                                // Update the name field
                                if (radioTitle != null) {
                                    HttpUtil.assignVariable(radioTitle, pageItem.getDepth() + "");
                                }
                            }
                        }
                    }
                } // Checkbox
                else if (type == 6) {
                    // Flush the values collected under the previous name when a new one starts
                    if (name == null || !name.equals(pageItem.getName())) {
                        if (pageItemBuffer != null) {
                            HttpUtil.assignVariable(name, pageItemBuffer.toString().substring(0, pageItemBuffer.length() - 1));
                            pageItemBuffer = null;
                        }

                        // Name of the pageItem
                        name = pageItem.getName();
                    }

                    // If this is a form submission mode
                    if (mode == 0) {
                        // Title of the item
                        if (itemName == null || !itemName.equals(pageItem.getTitle())) {
                            if (nameBuffer != null) {
                                HttpUtil.assignVariable(itemName, nameBuffer.toString().substring(0, nameBuffer.length() - 1));
                                nameBuffer = null;
                            }
                            // Title of the pageItem
                            itemName = pageItem.getTitle();
                        }

                        // Update the name field
                        if (pageItem.isChecked() == true) {
                            // Name of the current page item
                            String pageItemName = pageItem.getName();

                            // If names of both items exist
                            if (name != null && pageItemName != null) {
                                // Case-sensitive name match, which the flush above has made hold
                                if (pageItemName.compareTo(name) == 0) {
                                    // The buffer is created on the first selected match.
                                    if (pageItemBuffer == null) {
                                        pageItemBuffer = new StringBuffer();
                                    }

                                    // Get the value of the selected item
                                    pageItemBuffer.append(pageItem.getHint());

                                    // Append the separator character
                                    pageItemBuffer.append(';');
                                }
                            }

                            // Title of the current page item
                            String itemTitle = pageItem.getTitle();

                            // Checking the index name
                            if (itemName != null && itemTitle != null) {
                                // Case-sensitive name match, which the flush above has made hold
                                if (itemTitle.compareTo(itemName) == 0) {
                                    if (nameBuffer == null) {
                                        nameBuffer = new StringBuffer();
                                    }

                                    // Store the element identifier
                                    nameBuffer.append(pageItem.getDepth());

                                    // Append the separator character
                                    nameBuffer.append(';');
                                }
                            }
                        }
                    }
                }
            }

            if (pageItemBuffer != null) {
                // Selected check box values are joined with ';' and the trailing separator is cut
                // off: hints "a" and "b" give "a;b;", stored as "a;b". The title-keyed buffer does
                // the same with depths.
                HttpUtil.assignVariable(name,
                        pageItemBuffer.toString().substring(0, pageItemBuffer.length() - 1));
            }

            // Name field
            if (nameBuffer != null) {
                HttpUtil.assignVariable(itemName,
                        nameBuffer.toString().substring(0, nameBuffer.length() - 1));
            }
        }
    }

    /**
     * Builds the query string of the form fields of this page.
     *
     * @param href Name of the first parameter.
     * @param param Value of the first parameter.
     * @param wmlElement Reference to the WML element.
     * @return The query string.
     */
    private String buildQueryString(String href, String param, WmlElement wmlElement) {
        // String to be returned to caller
        String string = "";
        // Type of the item
        int type = -1;
        // If an initial address was specified
        StringBuffer buffer = null;

        // Check if the initial address is valid
        if (href != null) {
            buffer = new StringBuffer();
            buffer.append(href);
            buffer.append('=');
            // Add the parameter value to the StringBuffer
            if (param != null) {
                buffer.append(HttpUtil.encodeSpacesAsPlus(param));
            }
        }

        // If vector is valid
        int index = -1;
        int length = -1;

        // Check if the vector is valid and if it is not empty
        if (items != null && (length = items.size()) > 0) {
            // Iterate through the vector
            for (index = 0; index < length; index++) {
                // Retrieve a reference to the ith item
                PageItem pageItem = (PageItem) items.elementAt(index);
                // Type of the item
                type = pageItem.getType();
                String name = null;
                String value = null;

                // Text input
                if (type == 3) {
                    // Name of the pageItem
                    name = pageItem.getName();
                    // hint value of the pageItem
                    value = pageItem.getHint();

                    // If the name field exists
                    if (name != null) {
                        if (buffer == null) {
                            // Allocate the memory
                            buffer = new StringBuffer();
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        } else {
                            buffer.append('&');
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        }
                    }
                } // Password input
                else if (type == 4) {
                    // Name of the pageItem
                    name = pageItem.getName();
                    // hint value of the pageItem
                    value = pageItem.getHint();

                    // If the name field exists
                    if (name != null) {

                        if (buffer == null) {
                            // Allocate the memory
                            buffer = new StringBuffer();
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        } else {
                            buffer.append('&');
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        }
                    }
                } // Hidden input
                else if (type == 8) {
                    // Name of the pageItem
                    name = pageItem.getName();
                    // hint value of the pageItem
                    value = pageItem.getHint();

                    // If the name field exists
                    if (name != null) {
                        if (buffer == null) {
                            // Allocate the memory
                            buffer = new StringBuffer();
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        } else {
                            buffer.append('&');
                            // New name
                            buffer.append(name);
                            buffer.append('=');
                            // New value assignment
                            buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                        }
                    }
                } // Check box
                else if (type == 6) {
                    // Check if the item is checked
                    if (pageItem.isChecked() == true) {
                        // Name of the pageItem
                        name = pageItem.getName();
                        // hint value of the pageItem
                        value = pageItem.getHint();

                        // If the name field exists
                        if (name != null) {
                            if (buffer == null) {
                                // Allocate the memory
                                buffer = new StringBuffer();
                                // New name
                                buffer.append(name);
                                buffer.append('=');
                                // New value assignment
                                buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                            } else {
                                buffer.append('&');
                                // New name
                                buffer.append(name);
                                buffer.append('=');
                                // New value assignment
                                buffer.append(HttpUtil.encodeSpacesAsPlus(value));
                            }
                        }
                    }
                } // Radio button
                else if (type == 5) {
                    // Check if the item is checked
                    if (pageItem.isChecked() == true) {
                        // Name of the pageItem
                        name = pageItem.getName();
                        // hint value of the pageItem
                        value = pageItem.getHint();

                        // If the name field exists
                        if (name != null) {
                            if (buffer == null) {
                                // Allocate the memory
                                buffer = new StringBuffer();
                                // New name
                                buffer.append(name);
                                buffer.append('=');
                                // New value assignment
                                buffer.append(value);
                            } else {
                                buffer.append('&');
                                // New name
                                buffer.append(name);
                                buffer.append('=');
                                // New value assignment
                                buffer.append(value);
                            }
                        }
                    }
                }
            }
        }

        // If we have a non null reference to the buffer
        if (buffer != null && buffer.length() > 0) {
            string = buffer.toString();
        }
        buffer = null;

        // Return the query string
        return string;
    }

    /**
     * Builds a multipart form data body of the form fields of this page.
     *
     * @param buffer Buffer receiving the content type header.
     * @param name Name of the first field.
     * @param value Value of the first field.
     * @return The body of the request.
     */
    private String buildMultipartBody(StringBuffer buffer, String name, String value) {
        // String to be returned to caller
        String string = "";
        // Type of the item
        int type = -1;
        // String to store the section divider
        String lineSpace = " ";
        // Tile of the section
        String sectionTitle = "Content-type: multipart/form-data;";
        // Section divider
        String sectionDivider = "-----" + System.currentTimeMillis();
        // Input field name
        String inputField = "Content-Disposition: form-data;";
        // Body of the request
        StringBuffer valueBuffer = new StringBuffer();

        // Write all the information about this post body
        if (buffer != null) {
            buffer.append(sectionTitle);
            buffer.append(lineSpace);
            buffer.append("boundry=");
            buffer.append(sectionDivider);
            buffer.append("\r\n");
        }

        // Check if the first field is valid
        if (name != null) {
            valueBuffer.append("--");
            valueBuffer.append(sectionDivider);
            valueBuffer.append(lineSpace);
            valueBuffer.append(inputField);
            valueBuffer.append(lineSpace);
            valueBuffer.append("name");
            valueBuffer.append('=');
            valueBuffer.append('"');
            valueBuffer.append(name);
            valueBuffer.append('"');
            valueBuffer.append(lineSpace);
            if (value != null) {
                valueBuffer.append(value);
            }
            valueBuffer.append(lineSpace);
        }

        // If vector is valid
        int index = -1;
        int length = -1;

        // Check if the vector is valid and if it is not empty
        if (items != null && (length = items.size()) > 0) {
            // Iterate through the vector
            for (index = 0; index < length; index++) {
                // Retrieve a reference to the ith item
                PageItem pageItem = (PageItem) items.elementAt(index);
                // Type of the item
                type = pageItem.getType();
                String inputName = null;
                String inputValue = null;

                // If this field is a text input
                if (type == 3) {
                    // Name of the pageItem
                    inputName = pageItem.getName();
                    // hint value of the pageItem
                    inputValue = pageItem.getHint();

                    // If the name field exists
                    if (inputName != null) {
                        valueBuffer.append("--");
                        valueBuffer.append(sectionDivider);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputField);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append("name");
                        valueBuffer.append('=');
                        valueBuffer.append('"');
                        valueBuffer.append(inputName);
                        valueBuffer.append('"');
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputValue);
                        valueBuffer.append(lineSpace);
                    }
                } // If this field a password input 
                else if (type == 4) {
                    // Name of the pageItem
                    inputName = pageItem.getName();
                    // hint value of the pageItem
                    inputValue = pageItem.getHint();

                    // If the name field exists
                    if (inputName != null) {
                        valueBuffer.append("--");
                        valueBuffer.append(sectionDivider);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputField);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append("name");
                        valueBuffer.append('=');
                        valueBuffer.append('"');
                        valueBuffer.append(inputName);
                        valueBuffer.append('"');
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputValue);
                        valueBuffer.append(lineSpace);
                    }
                } // If this field a hidden input
                else if (type == 8) {
                    // Name of the pageItem
                    inputName = pageItem.getName();
                    // hint value of the pageItem
                    inputValue = pageItem.getHint();

                    // If the name field exists
                    if (inputName != null) {
                        valueBuffer.append("--");
                        valueBuffer.append(sectionDivider);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputField);
                        valueBuffer.append(lineSpace);
                        valueBuffer.append("name");
                        valueBuffer.append('=');
                        valueBuffer.append('"');
                        valueBuffer.append(inputName);
                        valueBuffer.append('"');
                        valueBuffer.append(lineSpace);
                        valueBuffer.append(inputValue);
                        valueBuffer.append(lineSpace);
                    }
                } // If this field is a check box
                else if (type == 6) {
                    // Check if the item is checked
                    if (pageItem.isChecked() == true) {
                        // Name of the pageItem
                        inputName = pageItem.getName();
                        // hint value of the pageItem
                        inputValue = pageItem.getHint();

                        // If the name field exists
                        if (inputName != null) {
                            valueBuffer.append("--");
                            valueBuffer.append(sectionDivider);
                            valueBuffer.append(lineSpace);
                            valueBuffer.append(inputField);
                            valueBuffer.append(lineSpace);
                            valueBuffer.append("name");
                            valueBuffer.append('=');
                            valueBuffer.append('"');
                            valueBuffer.append(inputName);
                            valueBuffer.append('"');
                            valueBuffer.append(lineSpace);
                            valueBuffer.append(inputValue);
                            valueBuffer.append(lineSpace);
                        }
                    }
                } // If this field is a radio button
                else if (type == 5) {
                    // Check if the item is checked
                    if (pageItem.isChecked() == true) {
                        // Name of the pageItem
                        inputName = pageItem.getName();
                        // hint value of the pageItem
                        inputValue = pageItem.getHint();

                        // If the name field exists
                        if (inputName != null) {
                            valueBuffer.append("--");
                            valueBuffer.append(sectionDivider);
                            valueBuffer.append(lineSpace);
                            valueBuffer.append(inputField);
                            valueBuffer.append(lineSpace);
                            valueBuffer.append("name");
                            valueBuffer.append('=');
                            valueBuffer.append('"');
                            valueBuffer.append(inputName);
                            valueBuffer.append('"');
                            valueBuffer.append(lineSpace);
                            valueBuffer.append(inputValue);
                            valueBuffer.append(lineSpace);
                        }
                    }
                }
            }
        }
        // Clear the tempory variables
        name = null;
        value = null;

        // If we have a non null reference to the buffer
        if (valueBuffer != null && valueBuffer.length() > 0) {
            // Write the last string of the post buffer
            valueBuffer.append(sectionDivider);
            valueBuffer.append("--");
            string = valueBuffer.toString();
        }
        buffer = null;

        // Return the body
        return string;
    }

    /**
     * Ensure that the string is valid.
     * @param format A string representing the validator string.
     * @param buffer A character array containing the check text.
     * @param maxLength Maximum length of the text block.
     */
    private boolean matchesInputFormat(String format, char[] buffer, int maxLength) {
        boolean matched = true;
        try {
            // Convert character array to String type
            String text = new String(buffer);

            // Blank input, including input of only spaces, always passes, even when a length limit
            // or a format is set.
            if (text == null || text.trim().length() == 0) {
                return matched;
            }

            // If the input text has exceeded its max length
            if (maxLength != -1 && text.length() > maxLength) {
                // The limit is checked against the full, untruncated text; -1 means no limit.
                return false;
            }

            // No validator expression specified
            if (format == null) {
                return matched;
            }

            // repeat is the count for the next class letter. A digit sets it, '*' sets it to -1
            // (meaning all remaining text), and each class letter resets it to 1 after use. Only
            // one digit is read, so "12N" means two digits.
            int repeat = 1;
            // Length of the format
            int length = format.length();
            // Position of the current character from the input string
            int textIndex = 0;
            // Length of the text
            int textLength = text.length();

            // Loop over the characters of the format string
            for (int i = 0; i < length; i++) {
                char ch = format.charAt(i);

                if (textIndex >= textLength) {
                    // Running out of text ends the scan, and the result is a pass as long as
                    // nothing is left over. An input shorter than the format therefore passes:
                    // format "NNN" accepts "12".
                    break;
                }

                char textChar = text.charAt(textIndex);

                switch (ch) {
                    // Any number of characters of any type
                    case '*':
                        repeat = -1;
                        break;
                    // Numeric character
                    case 'N':
                        // Checking for *<character> condition
                        if (repeat == -1) {
                            // After '*' the class letter applies to all remaining text and decides
                            // the result at once; format characters after it are never read.
                            return isDigits(text.substring(textIndex));
                        }
                        // When the count is larger than the text left, a count of 1 fails at once.
                        // Larger counts consume nothing, so the leftover text makes the final
                        // result false: "3N" accepts "123" and rejects both "12a" and "12".
                        if (textLength >= textIndex + repeat) {
                            // Check if all characters are either numbers
                            for (int j = textIndex; j < textIndex + repeat; j++) {
                                if (j >= textLength) {
                                    return true;
                                }
                                char digitCharacter = text.charAt(j);
                                if (digitCharacter >= '0' && digitCharacter <= '9') {
                                } else {
                                    return false;
                                }
                            }
                            textIndex += repeat;
                            repeat = 1;
                        } else {
                            if (repeat == 1) {
                                return false;
                            }
                        }
                        break;
                    // Uppercase character or punctuation
                    case 'A':
                        // Checking for *<character> condition
                        if (repeat == -1) {
                            return isUpperOrSymbols(text.substring(textIndex));
                        }
                        if (textLength >= textIndex + repeat) {
                            // Check if all characters are either Upper case
                            // or a punctuation
                            for (int j = textIndex; j < textIndex + repeat; j++) {
                                if (j >= textLength) {
                                    return true;
                                }
                                char digitCharacter = text.charAt(j);
                                // Besides letters, 'A' and 'a' accept space to '/', ':' to '@' and
                                // '{' to '~'; the characters '[' to '`' are not among them.
                                if (digitCharacter >= 'A' && digitCharacter <= 'Z') {
                                } else if (digitCharacter >= ' ' && digitCharacter <= '/') {
                                } else if (digitCharacter >= ':' && digitCharacter <= '@') {
                                } else if (digitCharacter >= '{' && digitCharacter <= '~') {
                                } else {
                                    return false;
                                }
                            }
                            textIndex += repeat;
                            repeat = 1;
                        } else {
                            if (repeat == 1) {
                                return false;
                            }
                        }
                        break;

                    // Lowercase character or punctuation
                    case 'a':
                        // Checking for *<character> condition
                        if (repeat == -1) {
                            return isLowerOrSymbols(text.substring(textIndex));
                        }
                        if (textLength >= textIndex + repeat) {
                            // Check if all characters are either Lower case
                            // or a punctuation
                            for (int j = textIndex; j < textIndex + repeat; j++) {
                                if (j >= textLength) {
                                    return true;
                                }
                                char digitCharacter = text.charAt(j);
                                if (digitCharacter >= 'a' && digitCharacter <= 'z') {
                                } else if (digitCharacter >= ' ' && digitCharacter <= '/') {
                                } else if (digitCharacter >= ':' && digitCharacter <= '@') {
                                } else if (digitCharacter >= '{' && digitCharacter <= '~') {
                                } else {
                                    return false;
                                }
                            }
                            textIndex += repeat;
                            repeat = 1;
                        } else {
                            if (repeat == 1) {
                                return false;
                            }
                        }
                        break;
                    // Any character
                    case 'M':
                    case 'm':
                        if (repeat == -1) {
                            return true;
                        }
                        if (textLength >= textIndex + repeat) {
                            textIndex += repeat;
                            repeat = 1;
                            break;
                        }
                        if (repeat == 1) {
                            return false;
                        }
                        // For 'M' and 'm', a count beyond the text still passes because the index
                        // moves past the end: "5M" accepts "ab".
                        textIndex += repeat;
                        repeat = 1;
                        break;
                    // Uppercase character
                    case 'X':
                        // Checking for *<character> condition
                        if (repeat == -1) {
                            return isUpperCase(text.substring(textIndex));
                        }
                        if (textLength >= textIndex + repeat) {
                            // Check if all characters are Upper case
                            for (int j = textIndex; j < textIndex + repeat; j++) {
                                if (j >= textLength) {
                                    return true;
                                }
                                char digitCharacter = text.charAt(j);
                                if (digitCharacter >= 'A' && digitCharacter <= 'Z') {
                                } else {
                                    return false;
                                }
                            }
                            textIndex += repeat;
                            repeat = 1;
                        } else {
                            if (repeat == 1) {
                                return false;
                            }
                        }
                        break;
                    // Lowercase character
                    case 'x':
                        if (repeat == -1) {
                            return isLowerCase(text.substring(textIndex));
                        }
                        // Check if all characters are Lower case
                        for (int j = textIndex; j < textIndex + repeat; j++) {
                            // 'x' has no length pre-check, so text that ends inside its count
                            // passes: "3x" accepts "ab".
                            if (j >= textLength) {
                                return true;
                            }
                            char digitCharacter = text.charAt(j);
                            if (digitCharacter >= 'a' && digitCharacter <= 'z') {
                            } else {
                                return false;
                            }
                        }
                        textIndex += repeat;
                        repeat = 1;
                        break;
                    // Escaped
                    case '\\':
                        // A backslash makes the next format character a literal that must match
                        // exactly. A format ending in a backslash throws, and any exception while
                        // matching counts as a pass.
                        ch = format.charAt(++i);
                        if (ch != text.charAt(textIndex)) {
                            return false;
                        }
                        textIndex++;
                        break;
                    // Repeat count
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // A count of 0 makes the next class letter consume nothing.
                        repeat = ch - '0';
                        break;

                    // Anything else that is not predefined is can be used 
                    // as a wildcard
                    default:
                        // Any other format character accepts the rest of the input as it stands.
                        return true;
                }
            }

            // If there are still more characters left 
            if (textIndex < textLength) {
                // Input still left after the format is used up fails.
                matched = false;
            }
        } catch (Exception e) {
            return true;
        }
        return matched;
    }

    /**
     * Checks whether the supplied string has only uppercase characters.
     * @param text The string to be tested.
     * @return <code>false</code> if a non-uppercase character is found.
     */
    private boolean isUpperCase(String text) {
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            char ch = characters[i];
            // An empty string passes.
            if (ch >= 'A' && ch <= 'Z') {
            } else {
                return false;
            }
        }

        // Release memory by highlighting unused object(s)
        characters = null;

        return true;
    }

    /**
     * Checks whether the supplied string has predefined characters.
     * @param text The string to be tested.
     * @return <code>false</code> if a character other than uppercase or punctuation is found.
     */
    private boolean isUpperOrSymbols(String text) {
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            char ch = characters[i];
            // These are the same punctuation ranges as in the 'A' case of matchesInputFormat().
            if (ch >= 'A' && ch <= 'Z') {
            } else if (ch >= ' ' && ch <= '/') {
            } else if (ch >= ':' && ch <= '@') {
            } else if (ch >= '{' && ch <= '~') {
            } else {
                return false;
            }
        }

        // Release memory by highlighting unused object(s)
        characters = null;

        return true;
    }

    /**
     * Checks whether the supplied string has predefined characters.
     * @param text The string to be tested.
     * @return <code>false</code> if a character other than lowercase or punctuation is found.
     */
    private boolean isLowerOrSymbols(String text) {
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            char ch = characters[i];
            if (ch >= 'a' && ch <= 'z') {
            } else if (ch >= ' ' && ch <= '/') {
            } else if (ch >= ':' && ch <= '@') {
            } else if (ch >= '{' && ch <= '~') {
            } else {
                return false;
            }
        }

        // Release memory by highlighting unused object(s)
        characters = null;

        return true;
    }

    /**
     * Checks whether the supplied string is all digits.
     * @param text The string to be tested.
     * @return <code>false</code> if a non-digit character is found.
     */
    private boolean isDigits(String text) {
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            char ch = characters[i];
            if (ch >= '0' && ch <= '9') {
            } else {
                return false;
            }
        }

        // Release memory by highlighting unused object(s)
        characters = null;

        return true;
    }

    /**
     * Checks whether the supplied string has only lowercase characters.
     * @param text The string to be tested.
     * @return <code>false</code> if a non-lowercase character is found.
     */
    private boolean isLowerCase(String text) {
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            char ch = characters[i];
            if (ch >= 'a' && ch <= 'z') {
            } else {
                return false;
            }
        }

        // Release memory by highlighting unused object(s)
        characters = null;

        return true;
    }

    /**
     * Pushes the supplied element to the stack.
     * @param stack A reference to an instance of <code>Stack</code>.
     * @param node Instance of <code>WmlElement</code>.
     */
    private void pushNode(Stack stack, WmlElement node) {
        // Size of the stack
        int size = stack.size();

        // If stack is not empty
        if (size > 0) {
            // Top element
            WmlElement selectedElement = (WmlElement) stack.peek();
            // Parent of the current element
            WmlElement parentNode = node.getParent();

            // Pop elements till the parent is on top
            while (true) {
                // If the element is a parent
                if (selectedElement.equals(parentNode)) {
                    // Elements are compared with equals(), and popping stops once the new node's
                    // parent is on top.
                    break;
                } else {
                    selectedElement = (WmlElement) stack.pop();
                    // Decrement the size
                    size--;
                    // If we have crossed the limit
                    if (size <= 0) {
                        // If the parent is not on the stack, the stack is emptied and the node
                        // starts a new chain. For example, a stack of card and p, given a new
                        // child of card, pops p and becomes card and the child.
                        break;
                    }
                    // Retrieve the top most element in the stack
                    selectedElement = (WmlElement) stack.peek();
                }
            }
        }
        // Finally push the last element
        stack.push(node);
    }

    /**
     * Returns the display width of a text string.
     * @return The width of the text block.
     */
    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Returns the display height of a text string.
     * @return The height of the text block.
     */
    public int getVisibleHeight() {
        return visibleHeight;
    }

    /**
     * Returns the canvas width.
     * @return The canvas width.
     */
    public int getWidth2() {
        // This returns the width cached at construction, not the live getWidth().
        return width;
    }

    /**
     * Returns the canvas height.
     * @return The canvas height.
     */
    public int getHeight2() {
        // This returns the height cached at construction, not the live getHeight().
        return height;
    }

    /**
     * Returns the current font 
     */
    public Font getFont() {
        // This reads the Graphics stored by the last paint() call, which is assigned nowhere else.
        return graphics.getFont();
    }

    /**
     * Reset the selected item.
     */
    public void clearSelection() {
        // paint() sets this again when it draws a focused item.
        selectedItem = null;
    }
}
