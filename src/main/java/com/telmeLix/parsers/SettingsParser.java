/*
 * Reads an XML asset with SAX and turns each element's text into Settings state: YES/NO flags,
 * integer limits, color strings, and lists of fonts, aspects and colors. loadSettings connects
 * this handler to the parser, which then calls startElement, characters and endElement in document
 * order. startElement resets the shared currentValue buffer, characters fills it, and endElement
 * reads it to decide what to set. Many branches also append (drawable id, action) pairs to toolbar
 * lists and raise the matching counters, and some read flags set by earlier elements, so the
 * element order in the XML affects the result.
 */
package com.telmeLix.parsers;

import android.content.Context;
import android.util.Pair;

import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Font;
import com.telmeLix.models.Settings;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * SAX handler that fills the Settings singleton and its static toolbar lists from
 * telmeLixSettings.xml. Every list here is only appended to and never cleared, so each parse
 * adds to whatever an earlier parse left behind.
 */
public class SettingsParser extends DefaultHandler {
    /**
     * Used for every Settings.getInstance call, every drawable id lookup and opening the asset, so
     * it must stay valid for the whole parse.
     */
    Context context;

    public SettingsParser(Context context) {
        this.context = context;
    }

    // the trash button is added to the photo and sticker toolbars only once
    boolean isTrashAlredyHere = false;
    /**
     * Starts a fresh text buffer for every element, nested ones included, so a parent's endElement
     * sees only the text after its last child's start tag, not its whole content.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        currentValue = new StringBuffer();

        int lengthAttr = attributes.getLength();

        if (localName.equals("figures")){
        }else if (localName.equals("font")){
            // A Font is built as soon as the file attribute is met, using whatever name was read
            // before it, so a font element that lists file before name gets the initial name
            // value, and one without a file attribute adds nothing.
            String name = "";
            for(int i=0;i<lengthAttr;i++){
                String attrName = attributes.getQName(i);
                if (attrName.equals("name")){
                    name = attributes.getValue(i);
                }else if (attrName.equals("file")){
                    String file = attributes.getValue(i);
                    Font newFont =  new Font(name, file);
                    Settings.getInstance(context).getFonts().add(newFont);
                }
            }
        }
    }

    /**
     * Branches on the closing tag and reads the buffered text. Only background matches its tag
     * case-sensitively; every other tag is matched ignoring case. Flags compare the text to "YES"
     * exactly, with no trimming, so "yes" or " YES " count as false.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("background")){
            if (currentValue.toString().equals("YES")){
                Settings.getInstance(context).formatCount++;
                // getIdentifier returns 0 when no drawable has that name, so a missing icon still
                // adds a pair and still raises formatCount.
                Settings.formatResIDs.add(new Pair(context.getResources().getIdentifier("icon_bgd","drawable",context.getPackageName()),TelmeLix.BACKGROUND));
            }
            Settings.getInstance(context).setBackground(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("frame")){
            if (currentValue.toString().equals("YES"))  {
                Settings.getInstance(context).formatCount++;
                Settings.formatResIDs.add(new Pair(context.getResources().getIdentifier("icon_frame","drawable",context.getPackageName()),TelmeLix.FRAME));
            }
            Settings.getInstance(context).setFrame(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("photo")){
            if (currentValue.toString().equals("YES")){
                Settings.getInstance(context).mainCount++;
                Settings.mainResIDs.add(new Pair(context.getResources().getIdentifier("icon_photo","drawable",context.getPackageName()),TelmeLix.PHOTO));
            }
            Settings.getInstance(context).setPhoto(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("stickers")){
            if (currentValue.toString().equals("YES")){
                Settings.getInstance(context).mainCount++;
                Settings.mainResIDs.add(new Pair(context.getResources().getIdentifier("icon_sticker","drawable",context.getPackageName()),TelmeLix.STICKERS));
            }
            Settings.getInstance(context).setStickers(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("text")){
            if (currentValue.toString().equals("YES")){
                Settings.getInstance(context).mainCount++;
                Settings.mainResIDs.add(new Pair(context.getResources().getIdentifier("icon_text","drawable",context.getPackageName()),TelmeLix.TEXT));
            }
            Settings.getInstance(context).setText(currentValue.toString().equals("YES"));

        }else if (localName.equalsIgnoreCase("draw")){
            if (currentValue.toString().equals("YES")){
                // One main-toolbar entry is counted for drawing, while the six drawing-toolbar
                // entries below raise no counter.
                Settings.getInstance(context).mainCount++;
                Settings.mainResIDs.add(new Pair(context.getResources().getIdentifier("icon_draw","drawable",context.getPackageName()),TelmeLix.DRAW));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_draw","drawable",context.getPackageName()),TelmeLix.BRUSH));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_pick_color","drawable",context.getPackageName()),TelmeLix.DRAW_COLOR));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_eraser","drawable",context.getPackageName()),TelmeLix.ERASE));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_undo_button_disabled","drawable",context.getPackageName()),TelmeLix.UNDO));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_redo_button_disabled","drawable",context.getPackageName()),TelmeLix.REDO));
                Settings.drawResIDs.add(new Pair(context.getResources().getIdentifier("icon_trash","drawable",context.getPackageName()),TelmeLix.CLEAR));
            }
            Settings.getInstance(context).setDraw(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("singlePhoto")){
            // Trace for "NO" on a fresh handler: photoResIDs gets ADD, TRASH, FILTER and
            // photoCount rises by 3, and stickersResIDs gets TRASH, ADD, EDIT. For "YES":
            // photoResIDs gets only FILTER (+1), and stickersResIDs gets ADD, EDIT, TRASH.
            try
            {
                // Stored before the buttons are added, so a later duplicate element can read it
                // through isSinglePhoto.
                Settings.getInstance(context).setSinglePhoto(currentValue.toString().equals("YES"));
                if (!currentValue.toString().equals("YES"))  {
                    Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_add","drawable",context.getPackageName()),TelmeLix.ADD));
                    Settings.getInstance(context).photoCount++;
                    if (isTrashAlredyHere == false){
                        Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_trash","drawable",context.getPackageName()),TelmeLix.TRASH));
                        Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_trash","drawable",context.getPackageName()),TelmeLix.TRASH));
                        Settings.getInstance(context).photoCount++;
                        isTrashAlredyHere = true;
                    }
                }
                Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_filter","drawable",context.getPackageName()),TelmeLix.FILTER));
                Settings.getInstance(context).photoCount++;

                Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_add","drawable",context.getPackageName()),TelmeLix.ADD));
                Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_edit","drawable",context.getPackageName()),TelmeLix.EDIT));
                // In the "NO" path the flag is already set above, so this adds the sticker trash
                // button only in the single-photo case, where it ends up after ADD and EDIT
                // instead of first.
                if (isTrashAlredyHere == false){
                    Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_trash","drawable",context.getPackageName()),TelmeLix.TRASH));
                    isTrashAlredyHere = true;
                }

            }catch (NumberFormatException e){
                Settings.getInstance(context).setSinglePhoto(true);
            }
        }else if (localName.equalsIgnoreCase("flip")){
            if (currentValue.toString().equals("YES"))  {
                // Two buttons go to each of the photo and sticker toolbars, but only photoCount
                // grows, by 2.
                Settings.getInstance(context).photoCount+=2;
                Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_flip_y","drawable",context.getPackageName()),TelmeLix.FLIPX));
                Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_flip_x","drawable",context.getPackageName()),TelmeLix.FLIPY));
                Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_flip_y","drawable",context.getPackageName()),TelmeLix.FLIPX));
                Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_flip_x","drawable",context.getPackageName()),TelmeLix.FLIPY));
            }
            Settings.getInstance(context).setFlip(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("duplicate")) {
            if (currentValue.toString().equals("YES"))  {
                // Reads the singlePhoto value set earlier in the parse, so singlePhoto must come
                // before duplicate in the XML or the check sees whatever value Settings held
                // before. The sticker toolbar gets the button either way.
                if (!Settings.getInstance(context).isSinglePhoto()){
                    Settings.getInstance(context).photoCount++;
                    Settings.photoResIDs.add(new Pair(context.getResources().getIdentifier("icon_duplicate","drawable",context.getPackageName()),TelmeLix.DUPLICATE));
                }
                Settings.stickersResIDs.add(new Pair(context.getResources().getIdentifier("icon_duplicate","drawable",context.getPackageName()),TelmeLix.DUPLICATE));
            }
            Settings.getInstance(context).setDuplicate(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("collage")){
            Settings.getInstance(context).setCollage(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("blender")){
            Settings.getInstance(context).setBlender(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("mirror")){
            Settings.getInstance(context).setMirror(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("pip")){
            Settings.getInstance(context).setPip(currentValue.toString().equals("YES"));
        }else if (localName.equalsIgnoreCase("lockedFrames")){
            try
            {
                // Integer.parseInt does not trim, so "5" gives 5 but "5" wrapped in newlines,
                // empty text or "five" all throw and fall back to 1. The same fallback applies to
                // the four locked and unlock counts below.
                Settings.getInstance(context).setLockedFrames(Integer.parseInt(currentValue.toString()));
            }catch (NumberFormatException e){
                Settings.getInstance(context).setLockedFrames(1);
            }
        }else if (localName.equalsIgnoreCase("lockedFramesResizable")){
            try
            {
                Settings.getInstance(context).setLockedFramesResizable(Integer.parseInt(currentValue.toString()));
            }catch (NumberFormatException e){
                Settings.getInstance(context).setLockedFramesResizable(1);
            }
        }else if (localName.equalsIgnoreCase("lockedPaterns")){
            try
            {
                Settings.getInstance(context).setLockedPatterns(Integer.parseInt(currentValue.toString()));
            }catch (NumberFormatException e){
                Settings.getInstance(context).setLockedPatterns(1);
            }
        }else if (localName.equalsIgnoreCase("lockedStickers")){
            try
            {
                Settings.getInstance(context).setLockedStickers(Integer.parseInt(currentValue.toString()));
            }catch (NumberFormatException e){
                Settings.getInstance(context).setLockedStickers(1);
            }
        }else if (localName.equalsIgnoreCase("dailyUnlock")){
            try
            {
                Settings.getInstance(context).setDialyUnlock(Integer.parseInt(currentValue.toString()));
            }catch (NumberFormatException e){
                Settings.getInstance(context).setDialyUnlock(1);
            }
        }  else if (localName.equalsIgnoreCase("selectedFontColor")){
            // Stored as raw text with no format check. The same holds for every color string in
            // the branches below.
            Settings.getInstance(context).setSelectedFontColor(currentValue.toString());
        } else if (localName.equalsIgnoreCase("aspect")){
            // Every aspect is appended. The single ASPECT button is added when the list first
            // reaches two entries. Example: aspects A, B, C add the button on B, and formatCount
            // rises by 1 in total.
            Settings.getInstance(context).getAspects().add(currentValue.toString());
            // The size check counts the whole shared list, not just this parse, while isAspectIn
            // starts false in each new handler. A second handler would therefore add the button on
            // its first aspect if earlier aspects remain.
            if (isAspectIn == false && Settings.getInstance(context).getAspects().size()>=2){
                Settings.formatResIDs.add(new Pair(context.getResources().getIdentifier("icon_aspect_1_1","drawable",context.getPackageName()),TelmeLix.ASPECT));
                isAspectIn = true;
                Settings.getInstance(context).formatCount++;
            }
        } else if (localName.equalsIgnoreCase("color")){
            Settings.getInstance(context).getColors().add(currentValue.toString());
        }else if (localName.equalsIgnoreCase("settings")){
            // Set only when the parser reaches the closing root tag, so a parse that throws
            // earlier leaves this flag as it was while Settings keeps whatever was already filled
            // in.
            Settings.parseSuccess = true;
        }else if (localName.equalsIgnoreCase("fontSelectionSelectedBackgroundColor")){
            Settings.fontSelectionSelectedBackgroundColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("fontSelectionSelectedColor")){
            Settings.fontSelectionSelectedColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("fontSelectionNotSelectedColor")){
            Settings.fontSelectionNotSelectedColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("defaultBackgroundColor")){
            Settings.defaultBackgroundColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("defaultDrawingColor")){
            Settings.defaultDrawingColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("defaultFontColor")){
            Settings.defaultFontColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("defaultFontStrokeColor")){
            Settings.defaultFontStrokeColor = currentValue.toString();
        }else if (localName.equalsIgnoreCase("pipLivePreviewEffectsBgd")){
            Settings.pipLivePreviewEffectsBgd = currentValue.toString();
        }


    }

    /**
     * Null until the first startElement. That is safe for well-formed XML, because no text can
     * come before the root element.
     */
    StringBuffer currentValue = null;
    boolean isFigureOK = false;
    /**
     * Guards the one ASPECT button for this handler instance, and unlike isTrashAlredyHere it is
     * checked alongside the aspect list size.
     */
    boolean isAspectIn = false;
    public float currentX;
    public Pair<Float,Float> currentDot;

    /**
     * The parser may split one element's text into several calls, which is why the text is
     * appended rather than assigned.
     */
    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        currentValue.append(ch, start, length);
    }

    /**
     * Builds a SAX parser, wraps its SAX1 Parser in a ParserAdapter so this handler receives SAX2
     * callbacks with local names, and parses the bundled asset. Any parse or I/O exception reaches
     * the caller after the earlier elements have already changed Settings.
     */
    public void loadSettings() throws Exception
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        ParserAdapter pa = new ParserAdapter(sp.getParser());

        pa.setContentHandler(this);
        InputSource is = new InputSource(context.getResources().getAssets().open("telmeLixSettings.xml"));
        // Tells the parser to read the asset's bytes as UTF-8.
        is.setEncoding("UTF-8");
        pa.parse(is);
    }
}
