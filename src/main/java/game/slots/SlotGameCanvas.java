package game.slots;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.slotmachine.Mid;

public final class SlotGameCanvas extends FullCanvas {

    public TextDialog overlay = null;

    public static byte screenState  = 0,  gameState  = 0,  subState  = 0;

    private byte cursor;
    private int panY;

    private final int[] countryHeights   = { 84, 114, 88, 102, 97 };
    private final int[] countryPositions = { 1, 64, 15, 45, 84, 22, 83, 99, 146, 51 };

    private int markerY,
                markerX;

    public  static int menuIndex = 0,
                       popupState = 0;
    public int score;

    public static Image[] images = new Image[ 4 ];
    public int countryIndex,
               frame,
               logoY,
               chipY,
               countryY;
    private Image startupImage;

    public static int startupX,
                      startupY,
                      startupHeight,
                      startupWidth = 85;

    public static int loadCounter;

    public static long  lastActionTime;
    public static int startupStep = 0;
    public static String[] strings;

    public static KeyMapper keyInput = new KeyMapper(
        "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#" );
    public static BitmapFont smallFont, largeFont;
    public static Image background, menuItemBg;

    public static int	soundMenu = 0,
						soundTime = 1,
						soundSpin = 2,
						soundFail = 3,
						soundWin1 = 4,
						soundWin2 = 5,
						soundUnlock = 6;

    private SlotMachineScreen machineScreen;
    private Image worldmapImage;
    private Image[] countryImages = new Image[5];
    private Image starImage;
    private Image bottomPanel, bottomBar;

    private ReelAnimator lockAnimator;

    private int starFrame;
    private boolean unlockPending;

    private final String[] countryNames = {
        "LASVAGAS", "ATLANTIC", "MONTECARLO", "SUNCITY", "MACAU"
    };

    public static int loadProgress = 0,
                      loadTotal = 0;

    public static boolean loading = false;
    public static byte buttonMask = 0;
    
    public static short[][] stateItems = {
        { 7, 39, 17, 9, 10, 11,
          12, 13 },
        { 15, 14 }, { 17, 18 }, Mid.localeItems,
        { 19, 20 }, { 23, 24 }, { 21, 22 }
    };
    
    public short[] currentItems;
    public static short[] menuItems = { 15, 17, 11, 30, 13 };

    public byte[] stateStack = new byte[100];

    public static int stackDepth = -1;
    public int[] listBounds = new int[4];
    
    public static byte progressLevel = 1;
    public long savedCredits = 0L;
    public byte savedCompletion;

    public static boolean levelUnlocked,
                          hasPendingSave;
    
    public static byte completion;
    public static long pendingCredits;

    public static boolean demoMode;
    
    public boolean menuLoaded = false,
                    mapLoaded = false;

    public Graphics currentGraphics;

    public boolean skipRequested = false;
    public int listY = 0;
    
    private int padding = 12,
                inset = 3,
                arrowSize = padding - ( inset << 1 );
    
    private int iconSize = 12;
    private int listX,
                listTop,
                listWidth,
                listHeight;
    
    private int[] itemSizes;
    private int contentSize,
                itemGap;
    
    private short[] itemIcons;
    
    private int listMode,
                pendingScroll = -1;
    
    private long lastScrollTime;
    private boolean highlightSelected;
    
    private int selectedItem;
    private int firstVisible,
                lastVisible;
    
    private int scrollOffset = -1;
    private int listStyle;
    
    public static long gameTime = 0L;
    
    public int cheatIndex = 0;
    public boolean cheatActive = false;
    public char[] cheatCode = new char[] { '9', '7', '1' };

    public static boolean running = false;
    public static boolean frameDirty = false;
    
    public static long totalElapsed = 0L,
                       lastFrameTime;
    public static int frameBudget;

    public static String[] highScoreStrings;
    public static ScoreEntry[] scoreEntries;

    public int scrollIndex = 0;

    public boolean returnToMenu = false;


    public SlotGameCanvas() {
        startupStep = 0;
        subState = 0;
        screenState = 0;
        gameState = 0;
        progressLevel = -1;
        savedCredits = 0L;
    }

    public final void refresh() {
        if (!loading) {
            return;
        }
        updateElapsed();
        repaint();
        serviceRepaints();
        loadProgress++;
    }
    
    private void loadStartup() {
        loading = true;
        loadProgress = 0;
        loadTotal = 2;
        startupImage = ResourceStore.loadImage( "zed.png" );
        refresh();
        loadFonts();
        startupHeight = 75;
        startupX = 88 - ( startupWidth >> 1 );
        startupY = 104 - ( startupHeight >> 1 );
        refresh();
        loading = false;
    }

    private void unloadStartup() {
        startupImage = null;
        System.gc();
    }

    private static void loadFonts() {
        
        ResourceStore.loadImage( "ms.png" );
                    menuItemBg = ResourceStore.loadImage( "mb.png" );
        smallFont = BitmapFont.fromData( ResourceStore.getInstance().loadBytes( "f1.ajofont" ) );
        largeFont = BitmapFont.fromData( ResourceStore.getInstance().loadBytes( "f2.ajofont" ) );

        largeFont.lineHeight = 9;
    }

    public static void unloadFonts() {
        smallFont = null;
        largeFont = null;
        menuItemBg = null;
        System.gc();
    }

    private void loadMenuAssets() {
        if( menuLoaded ) {
            return;
        }
        loading = true;
        loadProgress = 0;
        loadTotal = 15;
        refresh();
        
        images[0] = ResourceStore.loadImage( "splash.png" );
        images[1] = ResourceStore.loadImage( "logo.png" );
        images[2] = ResourceStore.loadImage( "jy.png" );
        loadProgress = 4;
        refresh();
        Random random = new Random();

        countryIndex = ( random.nextInt() >>> 1 ) % 5;

        images[3] = ResourceStore.loadImage( countryNames[ countryIndex ] + ".png" );
        refresh();

        background = images[ 0 ];
        refresh();
            SoundManager.load("menu.mid", soundMenu);
            SoundManager.load("time.mid", soundTime);
            SoundManager.load("spin.mid", soundSpin);
            SoundManager.load("fail.mid", soundFail);

            SoundManager.load("win1.mid",
                soundWin1);

            SoundManager.load("win2.mid",
                soundWin2);

            SoundManager.load(
                "unlock.mid", soundUnlock);
        loadProgress = 7;
        refresh();

        loadProgress = 9;
        refresh();

        refresh();

        loadProgress = loadTotal;
        refresh();
        menuLoaded = true;
        loading = false;
        demoMode = false;
    }

    public final void unloadMenuAssets() {
        background = null;

        for( int i = 0; i < images.length; ++i ) {
            images[i] = null;
        }
            SoundManager.stop();
        System.gc();
        menuLoaded = false;
    }

    private void loadMapAssets() {
        if( mapLoaded ) {
            return;
        }
        loading = true;
        loadProgress = 0;
        refresh();
        worldmapImage = ResourceStore.loadImage( "Worldmap.png" );

        for( int i = 0; i < 5; ++i ) {
            countryImages[i] = ResourceStore.loadImage( countryNames[i] + ".png" );
        }
        loadProgress = 3;
        refresh();

        starImage = ResourceStore.loadImage( "star.png" );
        ResourceStore artStore = ResourceStore.getInstance();

        AnimatedSprite lockSprite = new AnimatedSprite(
            artStore.loadBytes( "lock.ajo" ), 0 );

        lockAnimator = new ReelAnimator( lockSprite );
        loadProgress = 7;
        refresh();

        loadProgress = 9;
        refresh();
        
        loadProgress = loadTotal;
        refresh();
        mapLoaded = true;
        loading = false;
    }

    public final void unloadMapAssets() {
        worldmapImage = null;
        
        for( int i = 0; i < 5; ++i ) {
            countryImages[i] = null;
        }
        starImage = null;
        lockAnimator = null;
        bottomPanel = null;
        bottomBar = null;
        System.gc();
        mapLoaded = false;
    }

    private static void loadStrings() {
        strings = readLines( "lang.dat" );
        highScoreStrings = readLines( "highscores.dat" );
    }

    private static String[] readLines( String name ) {
        String[] result = null;

        try {
            byte[] data = ResourceStore.getInstance()
                .loadBytes( name );


            Vector lines = new Vector();
            int ch;
            ByteArrayInputStream input = new ByteArrayInputStream( data );


            ByteArrayOutputStream line = new ByteArrayOutputStream();
            
            while(true) {
                while( ( ch = input.read() ) != -1 ) {
                    if( ch != 10 ) {
                        line.write( ch );
                    } 
                    if( ch == 10 ) {
                        lines.addElement(
                            new String( line.toByteArray(), "UTF-8" ) );
                        line.reset();
                    }
                }
                result = new String[ lines.size() ];
                int i = 0;
                while( i < lines.size() ) {
                    result[i] = (String) lines.elementAt( i );
                    result[i] = replaceAll( result[ i ], "^", "\n" );
                    if( result[ i ].endsWith("\r") ) {
                        result[ i ] = result[ i ].substring( 0,
                            result[ i ].length() - 1 );
                    }
                    i++;
                }
                break;
            }
        } catch( Exception error ) {
        }
        return result;
    }

    private void loadSaveData() {
        DataInputStream stream = Mid.openRecord("sg");
        try {
            progressLevel = stream.readByte();
            savedCredits = stream.readLong();
            savedCompletion = stream.readByte();
        } catch( Exception error ) {
            progressLevel = -1;
            savedCredits = 0L;
            savedCompletion = 0;
            writeSaveData();
        }
    }

    private void writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream( buffer );

            stream.writeByte( progressLevel );
            stream.writeLong( savedCredits );
            stream.writeByte( savedCompletion );
            Mid.saveRecord("sg", buffer );
            stream.close();
            buffer.close();
        } catch (Exception error ) {
            error.printStackTrace();
        }
    }
    private void recordProgress( byte level ) {
        if ( demoMode || gameState == 9 ) {
            return;
        }
        if ( hasPendingSave ) {
            savedCredits = level > progressLevel ? pendingCredits : 0L;
            savedCompletion = completion;
        }
        if ( level > progressLevel && levelUnlocked ) {
            progressLevel = level;
            if ( progressLevel < 4 ) {
                unlockPending = true;
            }
            savedCredits = 0L;
        }
        writeSaveData();
        hasPendingSave = false;
        levelUnlocked = false;
    }

    // Paint method

    public final void paint(Graphics currentGfx) {
        currentGraphics = currentGfx;

        currentGraphics.setClip(0, 0, 176, 208);
        if (!running) {
            currentGfx.setColor(-16777216);
            currentGfx.fillRect(0, 0, 176, 208);
        } else {
            if (loading) {
                paintProgress(currentGraphics);
            } else {
                if (overlay != null) {
                    overlay.draw(currentGraphics);
                } else {
                    switch (screenState) {
                    case 0:
                     paintStartup(currentGraphics);
                     break;
                    case 1:
                     paintTitle(currentGraphics);
                     break;
                    case 2:
                     paintMenus(currentGraphics);
                     break;
                    case 3:
                        switch (subState) {
                        case 0:
                         paintMap(currentGraphics);
                         break;
                        case 2:
                         machineScreen.paintReelArea(currentGraphics);
                         if (machineScreen.bonusActive && machineScreen.bonusPending) {
                             machineScreen.paintSideLights(currentGraphics);
                         }
                         machineScreen.paintReelSymbols(currentGraphics);
                         machineScreen.paintStatusBar(currentGraphics);
                         machineScreen.paintTalkBubble(currentGraphics);
                         break;
                        case 3:
                         machineScreen.paintPayTable(currentGraphics);
                         break;
                        case 4:
                         paintPauseMenu(currentGraphics);
                         break;
                        case 110:
                         machineScreen.paintIntro(currentGraphics);
                        }
                    }
                    if (cheatActive) {
                        smallFont.drawString(currentGfx, "CHEAT", 88, 0, Graphics.TOP | Graphics.HCENTER);
                    }

                }
            }
        }
    }

    private void paintTitle( Graphics gfx ) {
        if ( images[ 0 ] != null ) {
            gfx.drawImage( images[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        gfx.setColor( 0xFFFFFF );
        if ( frame > 0 ) {
            chipY = 208 - ( frame * 26 );
            if ( images[ 2 ] != null ) {
                if ( chipY < 208 - images[ 2 ].getHeight() ) {
                    chipY = 208 - images[ 2 ].getHeight();
                }
                gfx.drawImage( images[ 2 ], 0, chipY, Graphics.TOP | Graphics.LEFT );
            }
        }
        if ( frame > 10 ) {
            countryY = 208 - ( frame - 10 ) * 26;
            if ( countryY < 208 - countryHeights[ countryIndex ] ) {
                countryY = 208 - countryHeights[ countryIndex ];
            }
            gfx.drawImage( images[ 3 ], 0, countryY, Graphics.TOP | Graphics.LEFT );
        }
        if ( frame > 15 ) {
            logoY = -images[ 1 ].getHeight() + ( frame - 15 ) * 26;
            if ( logoY > 16 ) {
                logoY = 16;
            }
            gfx.drawImage( images[ 1 ], 88, logoY, Graphics.TOP | Graphics.HCENTER );
        }
        if ( frame % 10 < 5 ) {
            smallFont.drawBoxed( gfx, strings[ 56 ], 0, 168, 176, 208, Graphics.TOP | Graphics.HCENTER );
        }
        ++frame;
    }

    private void paintStartup( Graphics gfx ) {
        try {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 208 );
            if ( startupImage != null ) {
                gfx.drawImage( startupImage, startupX, startupY, Graphics.TOP | Graphics.LEFT );
            }
            if ( gameTime - lastActionTime > 3000L ) {
                startupStep = 7;
            }
        } catch ( Exception error ) {
            return;
        }
    }

    private void paintMenus( Graphics gfx ) {
        paintBackdrop( gfx );
        gfx.setClip( 0, 0, 176, 208 );
        if ( gameState == 3 ) {
            smallFont.drawBoxed( gfx, Mid.localeTitles[ Mid.localeIndex ], 0, -5, 176, 40, Graphics.HCENTER | Graphics.VCENTER );
        } else {
            if (gameState == 4) {
                smallFont.drawString(gfx, strings[38], 88, 80, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (gameState == 9 || gameState == 7 ||
          gameState == 8) {
            paintScores(gfx);
        } else {
            paintListContent(gfx);
        }
        drawButtons(gfx, buttonMask);
    }

    public static void paintBackdrop( Graphics gfx ) {
        if (gameState == 3 ||
         gameState == 9 ||
         gameState == 7 || gameState == 8 ||
         gameState == 5 || 
         gameState == 2 ||
         gameState == 6 ||
         gameState == 4 ) {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 208 );
        } else {
            if ( ( stackDepth >= 0 || gameState == 0 ) && background != null ) {
                gfx.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
                gfx.drawImage( images[ 1 ], 88, 16, Graphics.TOP | Graphics.HCENTER );
            } else {
                gfx.setColor( 0 );
                gfx.fillRect( 0, 0, 176, 208 );
            }
        }
    }

    public static void drawButtons( Graphics gfx, int buttonBits ) {
        smallFont.setStyle( 0 );
        if ( ( buttonBits & 1 ) == 1 ) {
            smallFont.drawString( gfx, strings[ 31 ], 5, 207, Graphics.BOTTOM | Graphics.LEFT );
        }
        if ( ( buttonBits & 2 ) == 2 ) {
            smallFont.drawString( gfx, strings[ 32 ], 173, 207, Graphics.BOTTOM | Graphics.RIGHT );
        } else {
            if( ( buttonBits & 4 ) == 4 ) {
                smallFont.drawString( gfx, strings[ 33 ], 173, 207, Graphics.BOTTOM | Graphics.RIGHT );
            } else {
                if( ( buttonBits & 8 ) == 8 ) {
                    smallFont.drawString( gfx, strings[ 34 ], 173, 207, Graphics.BOTTOM | Graphics.RIGHT );
                }
            }
        }
    }

    private void paintMap(Graphics gfx) {
        
        gfx.setColor( 0 );
        gfx.fillRect( 0, 0, 176, 200 );
        if( worldmapImage != null ) {
            gfx.drawImage( worldmapImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        smallFont.drawString( gfx, strings[ 57 + cursor ], 10, 10, Graphics.TOP | Graphics.LEFT );
        smallFont.drawString( gfx, completion + "%", 126, 10, Graphics.TOP | Graphics.LEFT );
        if (popupState == 0) {
            gfx.drawImage( countryImages[ cursor ], 0, panY, Graphics.TOP | Graphics.LEFT );
            gfx.setColor( 0xffffff);
            gfx.drawLine( 0, markerY, markerX - 15, markerY );
            gfx.drawLine( markerX + 17, markerY, 176, markerY );
            gfx.drawLine( markerX, 0, markerX, markerY - 14 );
            gfx.drawLine( markerX, markerY + 17, markerX, 208 );
            drawCircleOutline( gfx, markerX, markerY + 1, 15,
              0xffffff );
        }
        // Locks over the countries that cannot be chosen yet
        for ( int i = 0; i < 5; ++i ) {
            if ( i > progressLevel + 1 ) {
                lockAnimator.draw( gfx, 0, 0L, countryPositions[ i * 2 ] + 7,
                  countryPositions[ i * 2 + 1 ] + 6, false );
            }
        }
        if ( unlockPending ) {
            if ( progressLevel < 4 ) {
                long now = System.currentTimeMillis();
                int result = lockAnimator.draw( gfx, 1, now, countryPositions[
                  ( progressLevel + 1 ) * 2 ] + 5,
                  countryPositions[ ( progressLevel + 1 ) * 2 + 1 ] + 2, false );
                if ( result == -1 ) {
                    unlockPending = false;
                    lockAnimator.reset();
                }
            }
            playSound( soundUnlock );
        }
        // This section draws message about that country
        if (popupState != 0) {
            gfx.drawImage(bottomPanel, 0, 208 - bottomPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(bottomBar, 0, 208 - bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            largeFont.drawBoxed(gfx, strings[popupState], 10, 208 - bottomBar.getHeight() + 10, bottomBar.getWidth(), bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if ( starFrame < 2 && cursor <= progressLevel + 1 ) {
            gfx.drawImage( starImage, countryPositions[ cursor * 2 ],
              countryPositions[ cursor * 2 + 1 ], Graphics.TOP | Graphics.LEFT );
        }
        ++starFrame;
        if ( starFrame > 4 ) {
            starFrame = 0;
        }
        drawButtons( gfx, 5 );
    }
    
    private void paintPauseMenu( Graphics gfx ) {

        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 208);
        if (listY == 0) {
            listY = (208 - menuItems.length * (smallFont.lineHeight + 2)) / 2;
        }


        int y = listY;

        for(int i = 0; i < menuItems.length; ++i) {
            gfx.drawImage(menuItemBg, 0, y - 2, Graphics.TOP | Graphics.LEFT);
            if (highlightSelected && i == menuIndex) {
                gfx.setColor(0xff9800);
                gfx.fillRect(0, y - 1, 176, smallFont.lineHeight + 2);
            }
            if (i == 1){
                if ( Mid.soundOn) {
                    largeFont.drawString(gfx, strings[menuItems[i]] + "  " + strings[65], 88, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    largeFont.drawString(gfx, strings[menuItems[i]] + "  " + strings[66], 88, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                largeFont.drawString( gfx, strings[menuItems[i]], 88, y, Graphics.TOP | Graphics.HCENTER);
            }
            if (i < menuItems.length - 1) {
                y += 10 + itemGap;
            }
        }
        gfx.setClip(0, 0, 176, 208);
        drawButtons( gfx, 1 );
    }

    public static void drawDot(Graphics gfx, int centerX, int centerY,
     int radius) {
        gfx.fillArc(centerX - radius, centerY - radius,
         radius << 1, radius << 1, 0, 360);
    }
    private static void drawCircleOutline( Graphics gfx, int centerX,
      int centerY, int radius, int color ) {
        int x = 0,
            y = radius,
            p = 1 - radius;
        gfx.setColor( color );
        
        gfx.drawLine( centerX + x, centerY + y, centerX + x, centerY + y );
        gfx.drawLine( centerX + y, centerY + x, centerX + y, centerY + x );
        gfx.drawLine( centerX + y, centerY - x, centerX + y, centerY - x );
        gfx.drawLine( centerX + x, centerY - y, centerX + x, centerY - y );
        gfx.drawLine( centerX - x, centerY - y, centerX - x, centerY - y );
        gfx.drawLine( centerX - y, centerY - x, centerX - y, centerY - x );
        gfx.drawLine( centerX - y, centerY + x, centerX - y, centerY + x );
        gfx.drawLine( centerX - x, centerY + y, centerX - x, centerY + y );

        while ( x < y ) {
            ++x;

            if ( p < 0 ) {
                p += 2 * x + 1;
            } else {
               --y;
               p += 2 * ( x - y ) + 1;
            }
            gfx.drawLine( centerX + x, centerY + y, centerX + x, centerY + y );
            gfx.drawLine( centerX + y, centerY + x, centerX + y, centerY + x );
            gfx.drawLine( centerX + y, centerY - x, centerX + y, centerY - x );
            gfx.drawLine( centerX + x, centerY - y, centerX + x, centerY - y );
            gfx.drawLine( centerX - x, centerY - y, centerX - x, centerY - y );
            gfx.drawLine( centerX - y, centerY - x, centerX - y, centerY - x );
            gfx.drawLine( centerX - y, centerY + x, centerX - y, centerY + x );
            gfx.drawLine( centerX - x, centerY + y, centerX - x, centerY + y );
            
        }
    }

    private static void paintProgress( Graphics gfx ) {
        gfx.setColor( -16777216 ); 
        gfx.fillRect( 0, 0, 176, 208 );
        gfx.setColor( 0xffff9900 );
        gfx.fillRect( 4, 198, 168, 8 );
        gfx.setColor( -16777216 );
        gfx.fillRect( 5, 199, 166, 6 );
        gfx.setColor( 0xFFFFFF );
        gfx.fillRect( 5, 199, 166 * loadProgress / loadTotal, 6 );
    }

    private void layoutList(int listMode, int[] bounds, int itemCount,
     int itemSize, int itemSpacing, boolean isItemSize,
      int mode, short[] itemIcons) {
        layoutListSized(listMode, bounds, itemCount, itemSize, itemSpacing,
          isItemSize, mode, 0, -1, itemIcons);
    }
    private void layoutListSized(int listMode, int[] bounds, int itemCount, int itemSize,
     int itemSpacing, boolean isItemSize, int mode, int defaultSelection,
      int defaultScroll, short[] icons) {
        int[] sizes = new int[itemCount];
        int i = 0;
        
        while(i < sizes.length) {
            sizes[i++] = itemSize;
        }
        setLayout(bounds, sizes,
                itemSpacing, isItemSize, mode,
                  defaultSelection, defaultScroll,
                    icons);
    }

    private void setLayout( int[] bounds, int[] itemSizes, int gap,
      boolean centered, int mode, int dflSelect, int dflOffset, short[] icons) {
        this.listX = bounds[0];
        this.listTop = bounds[1] + this.padding;
        this.listWidth = bounds[2];
        this.listHeight = bounds[3] - ( this.padding << 1 );
        this.itemIcons = icons;
        if ( this.itemIcons != null ) {
            this.listTop += this.iconSize;
            this.listHeight -= this.iconSize << 1;
        }
        this.itemSizes = itemSizes;
        this.itemGap = gap;
        this.listMode = mode;
        this.highlightSelected = true;
        if ( this.listMode == 1 ) {
            this.highlightSelected = false;
        }
        this.selectedItem = dflSelect;
        this.firstVisible = 0;
        this.scrollOffset = dflOffset;
        this.contentSize = this.totalSize( this.itemSizes.length - 1, true );
        boolean allSame = true;
        int firstSize = itemSizes[ 0 ];
        for (int i = 1; i < itemSizes.length && allSame; ++i ) {
            if ( firstSize != itemSizes[ i ] ) {
                allSame = false;
            }
        }
        if ( this.contentSize <= this.listHeight ) {
            this.scrollOffset = this.listTop + ( this.listHeight - this.contentSize >> 1 );
        } else {
            if ( centered && allSame ) {
                int viewHeight = this.listHeight / ( itemSizes[ 0 ] + gap );
                viewHeight *= itemSizes[ 0 ] + gap;
                if ( viewHeight + itemSizes[ 0 ] <= this.listHeight ) {
                    viewHeight += itemSizes[ 0 ];
                } else {
                    viewHeight -= gap;
                }
                this.listTop += this.listHeight - viewHeight >> 1;
                this.listHeight = viewHeight;
            }
            if ( this.scrollOffset == -1 ) {
                this.scrollOffset = this.listTop - this.totalSize( this.firstVisible - 1, true );
            }
        }
        this.updateVisible();
    }

    private void updateVisible() {
        this.firstVisible = -1;
        this.lastVisible = this.itemSizes.length - 1;
        int offset = this.scrollOffset;
        
        for (int i = 0; i < this.itemSizes.length; ++i ) {
            if ( this.firstVisible == -1 && offset + this.itemSizes[ i ]
              > this.listTop ) {
                this.firstVisible = i;
            }
            if ( offset >= this.listTop + this.listHeight ) {
                this.lastVisible = i - 1;
                break;
            }
            offset += this.itemSizes[ i ] + this.itemGap;
        }
    }

    private int totalSize( int lastIndex, boolean includeGap ) {
        int total = 0;

        for ( int i = 0; i <= lastIndex && i < this.itemSizes.length;
         ++i ) {
            total += this.itemSizes[ i ];
            if (i < this.itemSizes.length - 1 && ( i < lastIndex
              || includeGap ) ) {
                total += this.itemGap;
            }
        }
        return total;
    }

    private void updateScroll() {
        if ( this.pendingScroll == -1 ) {
            return;
        }
        if ( ( ( this.listMode == 0 && gameTime - this.lastScrollTime
          > 400L ) || this.listMode == 1 ) ) {
            this.scrollBy( this.pendingScroll );
        }
    }

    private void scrollBy( int delta ) {
        this.lastScrollTime = gameTime;
        this.pendingScroll = delta;
        if ( this.listMode == 0 ) {
            if ( this.pendingScroll == 0 ) {
                if ( this.selectedItem < this.itemSizes.length - 1 ) {
                    ++this.selectedItem;
                }
                if ( this.contentSize > this.listHeight && this.selectedItem >= this.lastVisible ) {
                    this.lastVisible = this.selectedItem + 1;
                    if ( this.lastVisible > this.itemSizes.length - 1 ) {
                        this.lastVisible = this.itemSizes.length - 1;
                    }
                } else if ( this.selectedItem < this.lastVisible - 1 || this.scrollOffset + this.totalSize( this.lastVisible, false ) <= this.listTop + this.listHeight ) {
                    return;
                }
                this.scrollOffset = this.listTop + this.listHeight - this.totalSize( this.lastVisible, false );
                int totalHeight = this.totalSize( this.selectedItem - 1, true );
                if ( this.scrollOffset + totalHeight < this.listTop ) {
                    this.scrollOffset = this.listTop - totalHeight;
                }
                if ( this.scrollOffset > this.listTop ) {
                    this.scrollOffset = this.listTop;
                }
            } else if ( this.pendingScroll == 1 ) {
                    if ( this.selectedItem > 0 ) {
                        --this.selectedItem;
                    }
                    if ( this.contentSize > this.listHeight && this.selectedItem <= this.firstVisible ) {
                        this.firstVisible = this.selectedItem - 1;
                        if ( this.firstVisible < 0 ) {
                            this.firstVisible = 0;
                        }
                    } else if ( this.selectedItem != this.firstVisible + 1 || this.scrollOffset + this.totalSize( this.firstVisible - 1, false ) >= this.listTop ) {
                        return;
                    }
                    this.scrollOffset = this.listTop - this.totalSize( this.firstVisible - 1, true );
                    int totalHeight = this.totalSize( this.selectedItem, false );
                    if ( this.scrollOffset + totalHeight > this.listTop + this.listHeight ) {
                        this.scrollOffset = this.listTop + this.listHeight - totalHeight;
                    }
                    if ( this.scrollOffset + this.contentSize < this.listTop + this.listHeight ) {
                        this.scrollOffset = this.listTop;
                    }
            }
            } else if ( this.listMode == 1 && this.contentSize > this.listHeight ) {
            if ( this.pendingScroll == 0 ) {
                this.scrollOffset -= 2;
                if ( this.scrollOffset + this.contentSize < this.listTop + this.listHeight ) {
                    this.scrollOffset = this.listTop + this.listHeight - this.contentSize;
                }
            } else if ( this.pendingScroll == 1 ) {
                this.scrollOffset += 2;
                if ( this.scrollOffset > this.listTop ) {
                    this.scrollOffset = this.listTop;
                }
            }
        }
        this.updateVisible();
    }

    private void paintListContent( Graphics gfx ) {
        int y = this.scrollOffset;
        
        for( int i = 0; i < this.firstVisible; ++i ) {
            y += this.itemSizes[ i ] + this.itemGap;
        }
        for( int i = this.firstVisible; i <= this.lastVisible; ++i ) {

            gfx.drawImage(menuItemBg, 0, y - 2, Graphics.TOP | Graphics.LEFT);

            paintItem(gfx, i, y, this.highlightSelected ? i == this.selectedItem : false);

            y += this.itemSizes[ i ] + this.itemGap;
        }
        gfx.setClip(0, 0, 176, 208);
        if( this.firstVisible > 0 ) {
            drawTriangle( gfx, this.listX + ( this.listWidth >> 1 ),
              this.listTop - this.padding + this.inset, this.arrowSize,
                true, 0xFF0000 );
            if ( this.itemIcons != null && this.firstVisible > 0 ) {
                smallFont.drawString( gfx, strings[ this.itemIcons[
                  this.firstVisible - 1 ] ],
                    this.listX + ( this.listWidth >> 1 ),
                      this.listTop - this.padding - ( this.iconSize >> 1 ), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if ( this.lastVisible < this.itemSizes.length - 1 ) {
            drawTriangle( gfx, this.listX + ( this.listWidth >> 1 ),
              this.listTop + this.listHeight + this.inset, this.arrowSize,
                false, 0xFF0000 );
            if ( this.itemIcons != null && this.lastVisible < this.itemIcons.length - 1 ) {
                smallFont.drawString( gfx, strings[ this.itemIcons[ this.lastVisible + 1 ] ],
                  this.listX + ( this.listWidth >> 1 ),
                    this.listTop + this.listHeight + this.padding + ( this.iconSize >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
            }
        }
        gfx.setColor( 0xFF0000 );
    }

    private void paintItem( Graphics gfx, int index, int y, boolean selected ) {
        switch( this.listStyle ) {
            case 0:
                this.drawItemText( gfx, index, y, selected );
                break;
            default:
                break;
        }
    }

    private void drawItemText( Graphics gfx, int index, int y, boolean selected ) {
        if (selected) {
            gfx.setColor(0xff9800);
            gfx.fillRoundRect(0, y - 1, 176, smallFont.lineHeight + 2, 5, 5);
        }
        smallFont.setStyle(1);
        if (gameState == 3) {
            largeFont.drawString(gfx, Mid.localeNames[currentItems[index]], 88, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            largeFont.drawString(gfx, strings[currentItems[index]], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawTriangle( Graphics gfx, int x, int y, int size, boolean pointsUp, int color ) {
        gfx.setColor( color );
        int offset = 0;
        if ( !pointsUp ) {
            offset = size - 1;
        }

        for ( int i = 0; i < size; ++i ) {
            gfx.drawLine( x - ( offset - i ), y + i, x + ( offset - i ), y + i );
        }
    }

    private void updateTick() {
        gameTime += 80L;
        processKeys();
        switch (screenState) {
        case 0:
            updateStartup();
            return;
        case 1:
            if (frame > 55) {
                screenState = 2;
                setGameState((byte) 0, (byte) 1);
                return;
            }
            return;
        case 2:
            updateScreen();
            return;
        case 3:
            switch (subState) {
            case 0:
                if (popupState == 0) {
                    if (panY != 208 - countryHeights[cursor]) {
                        panY -= 40;
                    }
                    if (panY < 208 - countryHeights[cursor])
                        panY = 208 - countryHeights[cursor];
                    if (markerX != countryPositions[cursor * 2] + 14) {
                        int distX =
                            (countryPositions[cursor * 2] - markerX) + 14;
                        markerX += distX >> 1;
                        if (Math.abs(distX) < 2)
                            markerX = countryPositions[cursor * 2] + 14;
                    }
                    if (markerY != countryPositions[cursor * 2 + 1] + 14) {
                        int distY =
                            (countryPositions[cursor * 2 + 1] - markerY) + 14;
                        markerY += distY >> 1;
                        if (Math.abs(distY) < 2) {
                            markerY = countryPositions[cursor * 2 + 1] + 14;
                        }
                    }
                }
                return;
            case 1:
                loading = true;
                loadTotal = 10;
                loadProgress = 0;
                refresh();
                machineScreen = new SlotMachineScreen(cursor,
                  savedCredits, demoMode);
                loadProgress = loadTotal;
                refresh();
                loading = false;
                setSubState((byte) 2, gameTime);
                return;
            case 2:
                if (levelUnlocked) {
                    endRound();
                    return;
                } else {
                    return;
                }
            default:
                return;
            }
        default:
            return;
        }
    }

    private static void advanceStartup( int amount ) {
        lastActionTime = gameTime;
        startupStep += amount;
    }

    private void updateStartup() {
        switch ( startupStep ) {
            case 0:
                loadStartup();
                advanceStartup( 1 );
                return;
            case 1:
                if (skipRequested ) {
                    if ( gameTime - lastActionTime > 3000L ) {
                        advanceStartup( 5 );
                    }
                }
                return;
            case 2:
                loadCounter += 3604;
                if ( loadCounter >> 10 > startupX && loadCounter >> 10 > startupY ) {
                    advanceStartup( 1 );
                    loadCounter = 0;
                }
                return;
            case 3:
                if (skipRequested) {
                    if (gameTime - lastActionTime > 100L) {
                        if (loadCounter < 8) {
                            ++loadCounter;
                            lastActionTime = gameTime;
                        }
                    }
                }
                if (loadCounter >= 8) {
                    if (gameTime - lastActionTime > 1000L) {
                        advanceStartup(1);
                    }
                }
                return;
            case 4:
                if (skipRequested) {
                    if (gameTime - lastActionTime > 100L) {
                        advanceStartup(1);
                    }
                }
                return;
            case 5:
                if (skipRequested) {
                    advanceStartup(1);
                }
                return;
            case 6:
                if (skipRequested) {
                    advanceStartup(1);
                }
                return;
            case 7:
                unloadStartup();
                loadMenuAssets();
                loadStrings();
                setGameState((byte) 4, (byte) 1);
                screenState = 2;
            }
    }

    private void updateScreen() {
        updateScroll();
    }

    private static void setScreen( byte screenCode ) {
        screenState = screenCode;
    }

    private void setSubState(byte subCode, long timestamp) {
        subState = subCode;
        completion = savedCompletion;
        pendingCredits = savedCredits;
        
    }

    private void setGameState( byte nextState, byte newButtonMask ) {
        if (nextState == 0) {
            stackDepth = -1;
        }
        if ( nextState != gameState && ( newButtonMask & 4 ) == 4 ) {
            pushState();
        }
        gameState = nextState;
        buttonMask = newButtonMask;
        applyState();
        layoutList( 0, this.listBounds, this.currentItems.length,
          smallFont.lineHeight, 5, true, 0, null );
        if( nextState == 4) {
            selectedItem = 1;
        }
    }

    private void restoreState() {
        int offset = stackDepth * 10;
        gameState = this.stateStack[ offset ];
        buttonMask = this.stateStack[ ++offset ];
        selectedItem = readInt( this.stateStack, ++offset );
        scrollOffset = readInt( this.stateStack, offset + 4 );
        --stackDepth;
        applyState();
        layoutListSized( 0, this.listBounds,
          this.currentItems.length, smallFont.lineHeight, 5, true, 0,
            this.selectedItem, this.scrollOffset, null );
    }

    private void applyState() {

        if (gameState != 9 && gameState != 7 && gameState != 8) {
            short[] items;
            switch( gameState ) {
            case 3:
              items = Mid.localeItems;
              break;
            default:
              items = stateItems[ gameState ];
            }
            currentItems = items;
            switch( gameState ) {
                case 0:
                    listBounds[0] = 0;
                    listBounds[1] = 90;
                    listBounds[2] = 176;
                    listBounds[3] = 108;
                    break;
                default:
                    listBounds[0] = 0;
                    listBounds[1] = 40;
                    listBounds[2] = 176;
                    listBounds[3] = 158;
            }
        }
    }

    // Each saved menu level takes 10 bytes: state, buttons, selection, scroll offset
    private void pushState() {
        if( stackDepth >= 9 ) {
            return;
        }
        int offset = ++stackDepth * 10;
        this.stateStack[ offset ] = gameState;
        this.stateStack[ ++offset ] = buttonMask;
        writeInt( this.stateStack, ++offset, selectedItem );
        writeInt( this.stateStack, offset + 4, scrollOffset );
    }

    private static void writeInt( byte[] buffer, int offset, int value ) {
        buffer[ offset ] = (byte) ( ( value & -0x1000000 ) >> 24 );
        buffer[ offset + 1 ] = (byte)( ( value & 16711680 ) >> 16) ;
        buffer[ offset + 2 ] = (byte)( ( value & 65280 ) >> 8 );
        buffer[ offset + 3 ] = (byte)(value & 255 );
    }

    private static int readInt( byte[] buffer, int offset ) {
        int value;
        value  = ( buffer[ offset ] & 0xFF ) << 24;
        value |= ( buffer[ ++offset ] & 0xFF ) << 16;
        value |= ( buffer[ ++offset ] & 0xFF ) <<  8;
        value |= ( buffer[ ++offset ] & 0xFF );
        return value;
    }

    private static void playSound( int index, int count ) {
        if( Mid.soundOn ) {
            SoundManager.getInstance().play( index );
        }
    }
    public static void playSound( int index ) {
        try {
            playSound( index, 1 );
        } catch( Exception error ) {
            Form form = new Form( "" );
            form.append( error.toString() );
            Mid.display.setCurrent( form );
        }
    }

    private void startNewGame() {
        unloadMenuAssets();
        loadMapAssets();
        ServerConnection.logEvent( gameTime, 0, 1, 0 );
        setScreen( (byte)  3 );
        setSubState( (byte)  0, gameTime);
    }
    
    public final void keyPressed( int keyCode ) {
        keyInput.pressKey( keyCode );
    }

    public final void keyReleased( int keyCode ) {
        keyInput.releaseKey( keyCode );
    }

    public final void pointerPressed( int x, int y ) {
    }

    public final void pointerReleased( int x, int y ) {
    }

    private void processKeys() {
        if( keyInput == null ) {
            return;
        }
        
        while( keyInput.hasEvents ) {
            char key = keyInput.nextKey();
            switch( keyInput.eventType ) {
                case 0:
                    this.checkCheat( key );
                    this.onKeyPress( key );
                    break;
                case 1:
                    this.onKeyRelease( key );
                    break;
                default:
                    continue;
            }
            keyInput.eventType = -100;
        }
    }

    private void onKeyRelease( char key ) {
        switch( screenState ) {
            case 2:
                clearSelection();
                return;
            default:
                return;
        }
    }

    private void clearSelection() {
        pendingScroll = -1;
    }

    private void onKeyPress( char key ) {
        switch( screenState ) {
            case 0:
                openMenu();
                return;
            case 1:
                screenState = 2;
                setGameState((byte) 0, (byte) 1);
                return;
            case 2:
                pendingScroll = -1;
                handleCommand( key );
                return;
            case 3:
                handleMenuKey( key );
                return;
        }
    }

    private static void openMenu() {
        startupStep = 7;
    }

    private void handleCommand(char key) {
        switch( key ) {
            case '\u0001':
                switch( screenState ) {
                    case 2:
                        if( gameState == 5 &&
                          returnToMenu) {
                            returnToMenu = false;
                            screenState = 3;
                        } else if( stackDepth >= 0 )
                          restoreState();
                        return;
                }
                return;
            case '\u0000':
            case '\u0002':
            case '5':
                if(gameState != 7 ) {
                    if( gameState == 8 )
                      return;
                    if( gameState == 9 ) {
                        endRound();
                        screenState = 2;
                        setGameState( (byte) 0, (byte) 1);
                        return;
                    }
                    this.selectItem( currentItems[ this.selectedItem ] );
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                scrollBy( 1 );
                return;
            case '\u0006':
            case '8':
                scrollBy(0);
                return;
        }
    }

    private void selectItem(int item) {
        if (gameState == 3) {
            return;
        }

        switch (item) {
        case 7:
            loadSaveData();

            ServerConnection.logEvent(gameTime, 1, 0, 0);
            if (progressLevel == -1 && savedCredits == 0L) {
                startNewGame();
            } else {
                setGameState((byte) 1, (byte) 5);
            }
            return;
        case 8:
            setGameState((byte) 2, (byte) 5);
            return;
        case 9:
            
            ServerConnection.logEvent(gameTime, 0, 0, 0);
            setGameState((byte) 6, (byte) 5);
            return;
        case 10:
            if (Mid.purchaseEnabled) {
                try {
                    String message = strings[35];
                    int answer = TextDialog.show(1, 0, message.toCharArray(), null, smallFont, this, 3);
                    if (answer == 1) {
                        openPurchase();
                    } else {
                        setGameState((byte) 0, (byte) 1);
                    }
                } catch (Exception error) {
                    setGameState((byte) 0, (byte) 1);
                }
            } else {
                String message = strings[36];

                TextDialog.show(0, 0, message.toCharArray(), null, smallFont, this, 4);
                setGameState((byte) 0, (byte) 1);
            }
            return;
        case 11:
            setGameState((byte) 5, (byte) 5);
            return;
        case 12:
            TextDialog.show(0, 0, (strings[0] + '\n' + '\n' + "V." + Mid.version + 
              '\n' + '\n' + '\n' + strings[28]).toCharArray(), null, largeFont, this, 4);
            return;
        case 13:
            confirmExit();
            return;
        case 14:
            if (TextDialog.show(1, 1, strings[16].toCharArray(), null, smallFont, this, 3) == 1) {
                progressLevel = -1;
                savedCredits = 0L;
                savedCompletion = 0;
                popupState = 0;
                writeSaveData();
                cursor = 0;
                startNewGame();
            } else {
                setGameState((byte) 1, (byte) 5);
            }
            return;
        case 15:
            startNewGame();
            return;
        case 17:
            setGameState((byte) 4, (byte) 5);
            return;
        case 18:
            
            setGameState((byte) 3, (byte) 5);
            return;
        case 19:
            Mid.soundOn = true;
            if(screenState != 3 ) {
                playSound(soundMenu );
            }
            if(stackDepth >= 0 ) {
                restoreState();
            } else {
                screenState = 1;
            }
            return;
        case 20:
            Mid.soundOn = false;
                SoundManager.stop();
            if(stackDepth >= 0 ) {
                restoreState();
            } else {
                screenState = 1;
            }
            return;
        case 21:
            score = 0;
            if(sendRecord( (byte) 1 ) ) {
                setGameState( (byte) 7, (byte) 5);
            }
            return;
        case 22:
            score = 0;
            if(sendRecord( (byte) 3 ) ) {
                setGameState( (byte) 8, (byte) 5);
            }
            return;
        case 23:
            TextDialog.show(0, 0, strings[25].toCharArray(), null, smallFont, this, 4);
            return;
        case 24:
            TextDialog.show(0, 0, strings[26].toCharArray(), null, smallFont, this, 4);
            return;
        case 29:
            return;
        case 30:
            unloadMapAssets();
            loadMenuAssets();
            screenState = 2;
            setGameState((byte) 0, (byte) 1);
            demoMode = false;
            return;
        case 39:
            demoMode = true;
            loadSaveData();
            savedCredits = 0L;
            startNewGame();
            return;
        default:
            return;
        }
    }

    private void handleMenuKey(char key) {
        if ( this.subState == 110 ) {
            this.handleOption( key );
            return;
        }
        switch( key ) {
            case '\u0000':
                switch (subState) {
                case 0:
                    if (popupState == 0) {
                        if (cursor > progressLevel + 1 || cursor >= 5) {
                            return;
                        }
                        unloadMapAssets();
                        setSubState((byte) 1, gameTime);
                    } else {
                        popupState = 0;
                    }
                    return;
                case 2:
                    if (machineScreen.gamePhase != 4) {
                        SoundManager.stop();
                        machineScreen.skipAnimations = true;
                        menuIndex = 0;
                        setSubState((byte) 4, gameTime);
                    } else {
                        machineScreen.requestStop(true);
                        return;
                    }

                case 3:
                    return;
                case 4:
                    handleMenuSelect();
                    return;
                }
            break;
      case '\u0003':
      case '4':
          switch (subState) {
          case 0:
              popupState = 0;
              --cursor;
              if (cursor < 0) {
                  cursor = 4;
              }
              panY = 208;
              return;
          case 2:
              if (machineScreen.gamePhase == 0 && machineScreen.gameState == -1) {
                  if (machineScreen.selectedLine > 1) {
                      machineScreen.selectedLine--;
                  }
              }
              return;
          }
              break;
      case '\u0004':
      case '6':
            switch (subState) {
            case 0:
                ++cursor;
                if (cursor >= 5) {
                    cursor = 0;
                }
                panY = 208;
                popupState = 0;
                return;
            case 2:
                if (machineScreen.gamePhase == 0 && machineScreen.gameState == -1) {
                    if (machineScreen.selectedLine < 3) {
                        ++machineScreen.selectedLine;
                        return;
                    }
                    return;
                }
                return;
            }
            break;
      case '\u0006':
      case '8':
            switch (subState) {
            case 0:
                ++cursor;
                if (cursor >= 5) {
                    cursor = 0;
                }
                panY = 208;
                popupState = 0;
                return;
            case 3:
                if (cursor > 0) {
                    machineScreen.lowerRowsShown = true;
                }
                return;
            case 4:
                ++menuIndex;
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
                return;
            }
            break;
          case '\u0005':
          case '2':
            switch (subState) {
            case 0:
                --cursor;
                if (cursor < 0) {
                    cursor = 4;
                }
                panY = 208;
                popupState = 0;
                return;
            case 2:
                return;
            case 3:
                if (cursor > 0) {
                    machineScreen.lowerRowsShown = false;
                }
                return;
            case 4:
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                    return;
                }
                return;
            }
            break;
          case '\u0002':
          case '5':
                switch (subState) {
                case 0:
                    if (popupState == 0) {
                        if (cursor > progressLevel + 1 || cursor >= 5) {
                            return;
                        }
                        unlockPending = false;
                        lockAnimator.reset();
                        unloadMapAssets();
                        setSubState((byte) 1, gameTime);
                        return;
                    } else {
                        popupState = 0;
                        return;
                    }
                case 2:
                    if ((machineScreen.gamePhase == 0 && machineScreen.gameState == -1) || 
                            machineScreen.bonusActive) {
                        int step = 3;
                        if (cursor > 2) {
                            step = 5;
                        }
                        switch (machineScreen.selectedLine) {
                        case 1:
                            if (machineScreen.betLevel > 1) {
                                --machineScreen.betLevel;
                            }
                            machineScreen.leftBarAnimating = true;
                            return;
                        case 2:
                            machineScreen.rightBarAnimating = true;
                            if (machineScreen.betLevel < step) {
                                ++machineScreen.betLevel;
                                return;
                            }
                            return;
                        case 3:

                            if (machineScreen.betLevel > 0) {
                                machineScreen.setGamePhase(1);
                                return;
                            }
                            return;
                        }
                    }
                    return;
                case 4:
                    handleMenuSelect();
                    return;
                }
            break;
                          
          case '\u0001':
            switch (subState) {
            case 0:
                if (popupState != 0) {
                    popupState = 0;
                    return;
                } else {
                    unlockPending = false;
                    lockAnimator.reset();
                    unloadMapAssets();
                    loadMenuAssets();
                    screenState = 2;
                    setGameState((byte) 0, (byte) 1);
                    playSound( SlotGameCanvas.soundMenu );
                }
                return;
            case 2:
                if ( machineScreen.gamePhase == 4 ) {
                    machineScreen.requestStop(false);
                } else {
                    machineScreen.skipAnimations = true;
                    setSubState((byte) 3, gameTime);
                }
                return;
            case 3:
                machineScreen.skipAnimations = false;
                setSubState((byte) 2, gameTime);
                return;
            }
         }
    }

    private void endRound() {
        machineScreen.updateWinProgress();
        this.recordProgress(cursor);
        machineScreen = null;
        System.gc();
        loadMapAssets();
        this.setSubState((byte) 0, gameTime);
        levelUnlocked = false;
    }

    private void checkCheat(char key) {
        if( cheatActive || !Mid.cheatsAllowed ) {
            return;
        }
        if( key == cheatCode[ cheatIndex ] ) {
            ++cheatIndex;
            if( cheatIndex == cheatCode.length ) {
                cheatActive = true;
                cheatIndex = 0;
                levelUnlocked = true;
                this.recordProgress( (byte) 4 );
            } else {
                return;
            }
        } else {
            cheatIndex = 0;
        }
    }

    public final void runLoop() {
        keyInput.reset();
        lastFrameTime = System.currentTimeMillis();
        frameBudget = 0;
        for( running = true; running; ) {
            frameDirty = false;
            for (frameBudget += updateElapsed(); frameBudget >= 80 && running; frameBudget -= 80L) {
                frameDirty = true;
                updateTick();
            }
            if (frameDirty) {
                repaint();
                serviceRepaints();
            }

            try {
               Thread.sleep(5L);
            } catch( InterruptedException error ) {
               error.printStackTrace();
            }
        }
        keyInput.reset();
    }

    public final long updateElapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalElapsed += delta;

        if (delta > 4000L) {
            hideNotify();
            showNotify();
        }
        if ( delta < 160L ) {
            return delta;
        }
        return 160L;
    }

    private static String replaceAll( String input, String search,
      String replacement ) {
        if ( input.length() == 0 ) {
            return input;
        }
        int i = search.length();
        if ( i == 0 ) {
            return input;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        while ( ( index = input.indexOf( search ) ) != -1 ) {
            if ( index != 0 ) {
                buffer.append( input.substring( 0, index - i
                  + search.length() ) + replacement );
            } else {
                buffer.append( replacement );
            }
            input = input.substring( index + i );
        }
        buffer.append( input );
        return buffer.toString();
    }

    public static String[] splitString( String text, char delimiter ) {
        String sub;
        Vector parts = new Vector();
        int start = 0;
        int end = text.indexOf( delimiter );
        while ( end >= 0 ) {
            sub = text.substring( start, end );
            if ( sub.equals( "" ) ) {
                sub = null;
            }
            parts.addElement( sub );
            start = end + 1;
            end = text.indexOf( delimiter, start );
        }
        sub = text.substring( start, text.length() );
        if ( sub.equals( "" ) ) {
            sub = null;
        }
        parts.addElement( sub );
        String[] result = new String[ parts.size() ];
        for ( int i = 0; i < result.length; ++i ) {
            result[ i ] = (String) parts.elementAt( i );
        }
        return result;
    }

    private void writeRecord( byte type, DataOutputStream stream ) throws IOException {
        stream.writeByte( type );
        ServerConnection.writeStats( stream );
        stream.writeByte( 5 );
        stream.write( Mid.toBytes( Mid.gameCode ) );
        stream.write( Mid.toBytes( Mid.version ) );
        stream.writeInt( this.score );
    }

    private boolean readRecords( ByteArrayInputStream stream ) throws IOException {
        DataInputStream input = new DataInputStream( stream );
        byte count = input.readByte();

        if( count == 0 ) {
            scoreEntries = new ScoreEntry[0];
        }
        if( count != 0 ) {
            // the leading int is read and skipped
            readInt32( input );

            scoreEntries = new ScoreEntry[count]; 
            for( int i = 0; i < scoreEntries.length; ++i ) {
                scoreEntries[i] = new ScoreEntry();
                scoreEntries[ i ].score = input.readInt();
                scoreEntries[ i ].label = Mid.readString( stream );
                byte[] initials = new byte[ 3 ];
                input.read( initials );
                scoreEntries[ i ].initials = new String( initials );
                scoreEntries[ i ].time = input.readLong();
            }
        }
        return true;
    }

    private int askChoice( String message ) {
        return TextDialog.show( 1, 1, message.toCharArray(),
          strings[9].toCharArray(), smallFont,
            this, 3 );
    }

    private void runRequest(String message, Thread thread) throws Exception {
        TextDialog.showWhileRunning( message.toCharArray(),
          strings[9].toCharArray(), smallFont, thread, this );
    }

    private void showMessage( String message ) {
        TextDialog.show( 0, 1, message.toCharArray(),
          strings[9].toCharArray(), smallFont, this, 1);
    }

    private String promptText( String prompt, int minLength, int maxLength ) {
        return TextDialog.inputText(
          prompt.toCharArray(), strings[ 9 ].toCharArray(), smallFont, this, minLength, maxLength );
    }

    private static void closeConnection( ServerConnection connection ) {
        if( connection != null &&
          connection.response != null ) {
            try {
               connection.response.close();
            } catch( IOException error ) {
               error.printStackTrace();
            }
        }
        if( connection != null &&
          connection.link != null ) {
            try {
               connection.link.close();
            } catch( IOException error ) {
               error.printStackTrace();
            }
        }
        System.gc();
    }

    private boolean ensureRegistered() {
        if( !Mid.userName.equals( "" ) ) {
            return true;
        }

        int choice = this.askChoice( highScoreStrings[2] );
        if( choice == 2 ) {
            return false;
        }

        ServerConnection connection = null;

        try {
            boolean done = false;
            while(!done) {
                connection = new ServerConnection( 3, new ByteArrayOutputStream() );
                Thread thread = new Thread( connection );
                thread.start();
                
                this.runRequest( highScoreStrings[8], thread );
                if( connection.status != 0 ) {
                    done = this.handleResponse( connection );
                    closeConnection( connection );
                    if( !Mid.userName.equals( "" ) ) {
                        Mid.saveSettings();
                        return true;
                    }
                } else {
                    closeConnection( connection );
                    boolean result = this.retryLogin();
                    if( result ) {
                        return true;
                    }
                    if( !Mid.userName.equals( "" ) ) {
                        Mid.saveSettings();
                        return true;
                    }
                    return false;
                }
            }
        } catch( Exception error ) {
            this.showMessage( new StringBuffer().append( "-1: " ).append(
              highScoreStrings[7] ).toString() );
            closeConnection(connection);
            return false;
        }
        closeConnection( connection );
        return false;
    }

    private boolean retryLogin() {
        Mid.enteredName = this.promptText( highScoreStrings[5], 3, 14 );
        if( !Mid.enteredName.equals( "" ) ) {
            return this.retryRequest();
        } 
        return false;
    }

    private boolean retryRequest() {
        ServerConnection connection = null;

        try {
            boolean done = false;

            while(!done) {
                connection = new ServerConnection(2, new ByteArrayOutputStream());
                Thread thread = new Thread(connection);
                connection.request.write(Mid.enteredName.getBytes());
                thread.start();
                
                this.runRequest(highScoreStrings[6], thread);
                if (connection.status != 0) {
                    done = this.handleResponse(connection);
                    closeConnection(connection);
                } else {
                    Mid.userName = Mid.enteredName;
                    Mid.saveSettings();
                    closeConnection(connection);
                    return true;
                }
            }
        } catch (Exception error) {
            this.showMessage(new StringBuffer().append("-2: ").append(highScoreStrings[7]).toString());
            closeConnection(connection);
            return false;
        }
        closeConnection(connection);
        return false;
    }

    private boolean sendRecord(byte kind) {
        if( !this.ensureRegistered() ) {
            return false;
        }

        ServerConnection connection = null;
        try {
            boolean done = false;

            while( !done ) {
                connection = new ServerConnection( 0, new ByteArrayOutputStream() );
                Thread thread = new Thread( connection );
                
                DataOutputStream stream = new DataOutputStream( connection.request );
                this.writeRecord( kind, stream );
                thread.start();


                this.runRequest( highScoreStrings[6], thread );
                stream.close();
                

                if( connection.status == 0 ) {
                    boolean result = this.readRecords( connection.response );
                    closeConnection( connection );
                    return result;
                }
                done = this.handleResponse( connection );
                closeConnection( connection );
            }
        } catch( Exception error ) {
            this.showMessage( new StringBuffer().append( "-3: " ).append(
              highScoreStrings[7] ).toString() );
            closeConnection( connection );
            return false;
        }
        closeConnection( connection );
        return false;
    }

    private boolean handleResponse( ServerConnection connection ) throws Exception {
        int code = connection.status;

        switch( code ) {
            case 1:
                this.showMessage( highScoreStrings[9] );
                return true;
            case 2:
                this.showMessage( highScoreStrings[10] );
                if( !this.retryLogin() ) {
                    return true;
                }
                return false;
            case 3:
                Mid.enteredName = Mid.readString(connection.response).toUpperCase();

                int choice = this.askChoice(new StringBuffer().append(highScoreStrings[11]).append(" ").append(Mid.enteredName).toString());
                if (choice == 2) {
                    if (!this.retryLogin()) {
                        return true;
                    }
                    return false;
                }
                break;
            case 4:
                Mid.userName = Mid.readString( connection.response ).toUpperCase();
                Mid.saveSettings();
                this.showMessage( new StringBuffer().append( highScoreStrings[13] ).append( " " ).append( Mid.userName ).toString() );
                return true;
            case 5:
                this.showMessage( highScoreStrings[12] );
                Mid.enteredName = "";
                return true;
            case 6:
                choice = this.askChoice( new StringBuffer().append( String.valueOf( (byte)connection.response.read() ) )
                  .append( ": " ).append( highScoreStrings[7] )
                    .append( ". " ).append( highScoreStrings[14] ).toString() );
                if (choice == 2) {
                    return true;
                }
                break;
            default:
                choice = this.askChoice( new StringBuffer().append( highScoreStrings[7] ).append( ". " )
                  .append( highScoreStrings[14] ).toString() );
                if( choice == 2 ) {
                    return true;
                }
        }
        return false;
    }

    private static void openPurchase() throws Exception {
        int code = Integer.parseInt( Mid.purchaseData.substring( 0, 3 ) );
        byte[] payload = hexToBytes( Mid.purchaseData.substring( 3 ) );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream( stream );
        
        output.writeShort( code );
        output.write( payload );
        output.write( 152 );
        output.write( 1 );
        output.writeInt( 1001 );
        
        String encoded = Mid.toText( Mid.encode( stream.toByteArray() ), false );
        Mid.instance.platformRequest( Mid.purchaseUrl
          + "?dat=" + encoded );
        running = false;
    }

    private static byte[] hexToBytes( String hex ) {
        byte[] result = new byte[ hex.length() / 2 ];
        int i = 0;

        while( i < result.length ) {
            result[ i ] = (byte) Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
            ++i;
        }
        return result;
    }

    public static final int manipulation( int flags ) {
        switch( flags ) {
            case 0:
            case 4:
            case 5:
            case 6:
                return 0;
            case 1:
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
            case 2:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 3:
                return DirectGraphics.ROTATE_180;
            case 7:
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        }
        return flags;
    }
    private static int readInt32(DataInputStream stream) {
        try {
            byte[] buffer = new byte[4];
            buffer[0] = stream.readByte();
            buffer[1] = stream.readByte();
            buffer[2] = stream.readByte();
            buffer[3] = stream.readByte();
            return bytesToInt(buffer, 0);
        } catch (Exception error) {
            return 0;
        }
    }

    private static int bytesToInt(byte[] bytes, int offset) {
        return ( ( ( bytes[ offset + 0 ] << 24 ) & -16777216 ) + ( ( bytes[ offset + 1 ] << 16 ) & 0xFF0000 ) + ( ( bytes[ offset + 2 ] << 8  ) & 0xFF00 ) + ( ( bytes[ offset + 3 ]       ) & 0xFF ) );
    }


    private static void drawRow(Graphics graphics,
     int y, int type, boolean selected) {
     if (type == 1) {
         graphics.setColor(0x515151);
     } else {
                 graphics.setColor(0x737373);
     }
     graphics.fillRect(0, y, 176, 10);
     graphics.setColor(0x585858);
     graphics.fillRect(0, y - 2, 176, 1);
     if (selected) {
                 graphics.fillRect(0, y + 10 + 1, 176, 1);
     }
 }
     
 private void paintScores(Graphics graphics) {
     graphics.setColor(0);
     graphics.fillRect(0, 0, 176, 208);

     drawRow(graphics, 4, 1, true);
     largeFont.setStyle(0);
     if (gameState != 7 && subState != 110) {
         largeFont.drawString(graphics, strings[22], 88, 3, Graphics.TOP | Graphics.HCENTER);
     } else {
         largeFont.drawString(graphics, strings[21], 88, 3, Graphics.TOP | Graphics.HCENTER);
     }
     for(int i = scrollIndex * 2; i < scoreEntries.length * 2; i++)
     {
         if (i % 2 == 0) {
             drawRow(graphics, 22 + (i - scrollIndex * 2) * 13, 0, false);
         } else {
             if (i == scoreEntries.length * 2 - 1)
                 drawRow(graphics, 22 + (i - scrollIndex * 2) * 13, 1, true);
             else {
                 drawRow(graphics, 22 + (i - scrollIndex * 2) * 13, 1, false);
             }
         }
         if (i % 2 == 0) {
             smallFont.drawString(graphics, "" + scoreEntries[i / 2].score, 20,
                 21 + (i - scrollIndex * 2) * 13, Graphics.TOP | Graphics.HCENTER);
             smallFont.drawString(graphics, scoreEntries[i / 2].initials, 85,
                 21 + (i - scrollIndex * 2) * 13, Graphics.TOP | Graphics.HCENTER);
             smallFont.drawString(graphics, "" + scoreEntries[i / 2].time, 150,
                 21 + (i - scrollIndex * 2) * 13, Graphics.TOP | Graphics.HCENTER);
         } else {
             smallFont.drawString(graphics, "" + scoreEntries[i / 2].label, 88,
                 21 + (i - scrollIndex * 2) * 13, Graphics.TOP | Graphics.HCENTER);
         }
     }

     
     buttonMask = (byte) (gameState != 9 ? 4 : 1);
 }

 private void handleOption(char key) {
     switch (key) {
     case 0:
     case '5':
         if (sendRecord((byte) 1)) {
             loadMenuAssets();
             levelUnlocked = true;
             machineScreen.updateWinProgress();
             setScreen((byte) 2);
             stackDepth = -1;
             gameState = 9;
             buttonMask = 4;
             applyState();
         }
         return;
     case 1:
         subState = 2;
         levelUnlocked = true;
         machineScreen.updateWinProgress();
         return;
     }
 }
 private void handleMenuSelect() {
     switch (menuIndex) {
     case 0:
         machineScreen.skipAnimations = false;
         setSubState((byte) 2, gameTime);
         return;
     case 1:
         if (Mid.soundOn) {
             Mid.soundOn = false;
             SoundManager.stop();
         } else {
             Mid.soundOn = true;
         }
         return;
     case 2:
         screenState = 2;
         returnToMenu = true;
         setGameState((byte) 5, (byte) 5);
         return;
     case 3:
         if (!machineScreen.hideTargetAmount) {
             endRound();
         } else {
             subState = 110;
             score = (int) machineScreen.credits;
         }
         return;
     case 4:
         confirmExit();
         return;
     }
 }

 private void confirmExit() {
     if( TextDialog.show( 1, 0,
       strings[ 37 ].toCharArray(), null, smallFont, this, 5 ) == 1 ) {
         running = false;
     } else {
         setGameState( (byte) 0, (byte) 1);
     }
 }

 public final void showNotify() {
    if(!( screenState != 2 || gameState != 0 ) ) {
            playSound(soundMenu, 1);
    }
 }

 public final void hideNotify() {
     keyInput.reset();
     SoundManager.stop();
     if(! ( screenState != 3 || subState != 2 ) ) {
         subState = 4;
     }
 }

 static class ScoreEntry {
     public int score;
     public String label;
     public String initials;
     public long time;
 }
}
