/*
 * Tracks 38 sprite slots, an optional virtual stick and a drag gesture, turning Android touch
 * events into per-frame input and drawing them with OpenGL ES. onTouchEvent only records raw
 * facts: which slot each of pointers 0 and 1 pressed, and the stick and drag positions. update,
 * called once per frame, latches these into current and previous pairs, clamps the stick output,
 * computes drag deltas and runs the selection fade, so queries such as justDown or getStickX
 * reflect the last update. reset must run first because it allocates the Rect objects that
 * setSpriteRects, the hit test and drawing read.
 */
package jp.co.renvolin.powerdollsTPS.sound;

import android.graphics.Rect;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;

public final class SpriteManager {
    /**
     * Slot count; each per-slot array has this length, so valid slot indices are 0 to 37.
     */
    private static final int MAX_COUNT = 38;
    /**
     * lastPressedBits and updatedBits are a previous and current pair that update latches from
     * touchRequest and pressedRequest.
     */
    private int   lastPressedBits;
    private int   updatedBits;
    private int   touchRequest;
    private int   pressedRequest;
    /**
     * requestedBefore and requestedNow copy primaryPressed on each update, so justPressed and
     * justReleased each hold for exactly one frame.
     */
    private boolean requestedBefore;
    private boolean requestedNow;
    /**
     * Set when the first finger goes down and cleared only when the last finger lifts or the
     * gesture is cancelled.
     */
    private boolean primaryPressed;
    /**
     * Position of the primary pointer minus offsetX and offsetY, updated on first down and on
     * every move.
     */
    private int   touchX;
    private int   touchY;
    private boolean[]    active      = new boolean[MAX_COUNT];
    private Rect[]       bounds      = new Rect[MAX_COUNT];
    private Rect[]       srcRects    = new Rect[MAX_COUNT];
    /**
     * Set to 10 on each press and increased by one on every update while the slot is active.
     */
    private int[]        age         = new int[MAX_COUNT];
    /**
     * down and prevDown are this frame's and last frame's copies of pressed, written only in
     * update, so edge queries last exactly one frame.
     */
    private boolean[]    down        = new boolean[MAX_COUNT];
    private boolean[]    prevDown    = new boolean[MAX_COUNT];
    /**
     * pressed is live state written by onTouchEvent; touchIdOf holds the pointer id (0 or 1) that
     * pressed the slot, or -1 when none did.
     */
    private boolean[]    pressed     = new boolean[MAX_COUNT];
    private int[]        touchIdOf   = new int[MAX_COUNT];
    private int[]        textureId   = new int[MAX_COUNT];
    /**
     * Decides whether a fresh press can become the selection; the callback fires whether or not it
     * is set.
     */
    private boolean[]    clickable   = new boolean[MAX_COUNT];
    /**
     * Hit-test enlargement: the touch area grows by (scale - 1) / 2 of the width and height on
     * each side.
     */
    private float[]      scale       = new float[MAX_COUNT];
    /**
     * Where the pointer holding each slot went down and where it is now; direction compares the
     * two.
     */
    private float[]      touchStartX = new float[MAX_COUNT];
    private float[]      touchStartY = new float[MAX_COUNT];
    private float[]      touchCurrentX = new float[MAX_COUNT];
    private float[]      touchCurrentY = new float[MAX_COUNT];
    /**
     * Swipe bits computed from start minus current: 8 up, 4 down, 2 left, 1 right, each set only
     * after 20 units of travel.
     */
    private int[]        direction   = new int[MAX_COUNT];
    private boolean[]    swiped      = new boolean[MAX_COUNT];
    /**
     * While swipeReset is true, swiped stays false; a new press on the slot clears it, and
     * clearSwipe sets it again.
     */
    private boolean[]    swipeReset  = new boolean[MAX_COUNT];
    /**
     * When true, drawAll zooms and fades sprites and update can choose selectedIndex; setListener
     * sets it according to whether a callback is given.
     */
    private boolean      selectable;
    // Selection animation flag used by drawSprite; never enabled here
    private boolean      singleSelectable;
    /**
     * -1 means no selection; selectAnim rises to 1 once a slot is selected and falls to 0 while
     * none is.
     */
    private int          selectedIndex;
    private float        selectAnim;
    private Callback     callback;
    /**
     * Counts from -20 to 19 and wraps, which makes the brightness pulse between 0.7 and 1.0.
     */
    private int        elapsed;
    /**
     * Latest position of the drag pointer; update turns it into a per-frame delta.
     */
    private int        touchAnchorX;
    private int        touchAnchorY;
    /**
     * enableDrag sets dragEnabled; dragging stays true while the drag pointer is down.
     */
    private boolean      dragEnabled;
    private boolean      dragging;

    /**
     * Must run before any other call: besides zeroing state, it puts a fresh Rect in every slot,
     * which setSpriteRects and the hit test need.
     */
    public final void reset() {
        this.lastPressedBits        = 0;
        this.updatedBits            = 0;
        this.touchRequest           = 0;
        this.pressedRequest         = 0;
        this.requestedBefore        = false;
        this.requestedNow           = false;
        this.primaryPressed         = false;
        this.touchX              = 0;
        this.touchY              = 0;
        this.stickActive         = false;
        this.ringCenterX         = 0;
        this.ringCenterY         = 0;
        this.moveRange           = 0;
        this.stickRadius         = 0;
        this.stickHeld           = false;
        this.posX                = 0;
        this.posY                = 0;
        this.stickCenterX        = 0;
        this.stickCenterY        = 0;
        this.stickX              = 0.0f;
        this.stickY              = 0.0f;
        this.dragEnabled         = false;
        this.dragging            = false;
        this.touchAnchorX        = 0;
        this.touchAnchorY        = 0;
        this.swipeStartX         = 0;
        this.swipeStartY         = 0;
        this.swipeDeltaX         = 0;
        this.swipeDeltaY         = 0;
        for(int i = 0; i < SpriteManager.MAX_COUNT; ++i) {
            this.active[i]      = false;
            this.bounds[i]      = new Rect();
            this.srcRects[i]    = new Rect();
            this.age[i]         = 0;
            this.down[i]        = false;
            this.prevDown[i]    = false;
            this.pressed[i]     = false;
            this.touchIdOf[i]   = -1;
            this.textureId[i]   = 0;
            this.clickable[i]   = true;
            this.scale[i]       = 1.0f;
            this.touchStartX[i] = 0.0f;
            this.touchStartY[i] = 0.0f;
            this.touchCurrentX[i] = 0.0f;
            this.touchCurrentY[i] = 0.0f;
            this.direction[i]   = 0;
            this.swiped[i]      = false;
            // swipeReset starts true, so no swipe is reported until the slot is pressed.
            this.swipeReset[i]  = true;
        }
        this.elapsed       = 0;
        // Unlike clearInputs, reset leaves selection mode on, with selectAnim at 0.
        this.selectable        = true;
        this.selectedIndex     = -1;
        this.selectAnim         = 0.0f;
        this.callback        = null;
        this.offsetX         = 0;
        this.offsetY         = 0;
    }

    /**
     * Role of pointers 0 and 1: 0 for none, STICK_DRAW (1) for the stick, SWIPE_DRAG (2) for the
     * drag.
     */
    private int[] pointerState = new int[2];

    private int offsetX;
    private int offsetY;

    /**
     * Runs in two stages: it first tracks the primary pointer for getTouchX, getTouchY and
     * isPressed, then dispatches on the masked action for pointer ids 0 and 1.
     */
    public final void onTouchEvent(final MotionEvent event) {
        final int motion    = event.getAction();
        final int pointerId = event.getPointerId(0);
        // motion is compared unmasked, so these branches see only the first finger down, moves,
        // and the final up or a cancel; secondary pointer events do not match.
        if(motion == MotionEvent.ACTION_DOWN) {
            this.primaryPressed = true;
            this.touchX    =(int)event.getX() - offsetX;
            this.touchY    =(int)event.getY() - offsetY;
        } else if(motion == MotionEvent.ACTION_MOVE) {
            this.touchX    =(int)event.getX() - offsetX;
            this.touchY    =(int)event.getY() - offsetY;
        } else if(motion == MotionEvent.ACTION_UP || motion == MotionEvent.ACTION_CANCEL) {
            this.pressedRequest = 0;
            this.primaryPressed = false;
        }

        final int touchCount  = event.getPointerCount();
        // For POINTER_DOWN and POINTER_UP the index comes from the index bits; for other actions
        // those bits are 0, giving index 0.
        final int actionIndex =(motion & MotionEvent.ACTION_POINTER_INDEX_MASK)
            >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        final int touchId = event.getPointerId(actionIndex);

        int action = motion & MotionEvent.ACTION_MASK;
        if( action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP){
            // Secondary down and up are folded into DOWN and UP so one case handles every finger:
            // POINTER_DOWN (5) becomes 0 and POINTER_UP (6) becomes 1.
            action = action - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_DOWN;
        }

        final int STICK_DRAW = 1;
        final int SWIPE_DRAG = 2;

        // Only pointer ids 0 and 1 are handled, matching the two entries of pointerState.
        if( ! (touchId <2 && touchId >=0) ) return;

        switch(action){
        case MotionEvent.ACTION_DOWN: {
            this.pressedRequest = 0;
            int touchX = (int)event.getX(actionIndex) - offsetX;
            int touchY = (int)event.getY(actionIndex) - offsetY;

            //In range of sprite
            int sprIndex;
            // The first active slot whose enlarged bounds contain the point wins, so the lowest
            // index takes overlapping touches; a sprite 100 wide with scale 1.2 gains 10 units on
            // each side.
            for(sprIndex = 0; sprIndex < SpriteManager.MAX_COUNT; ++ sprIndex) {
                if( !this.active[ sprIndex ] )continue;
                final int width        = this.bounds[ sprIndex ].right  - this.bounds[ sprIndex ].left;
                final int height       = this.bounds[ sprIndex ].bottom - this.bounds[ sprIndex ].top;
                final int offsetWidth  =(int)(((width * this.scale[ sprIndex ]) - width) / 2);
                final int offsetHeight =(int)(((height * this.scale[ sprIndex ]) - height) / 2);
                if((touchX >= this.bounds[ sprIndex ].left - offsetWidth)
                      && (touchX <= this.bounds[ sprIndex ].right  + offsetWidth)
                      && (touchY >= this.bounds[ sprIndex ].top  - offsetHeight)
                      && (touchY <= this.bounds[ sprIndex ].bottom + offsetHeight)) {
                    break;
                }
            }
            // The loop ran past the end, so no slot was hit.
            if( sprIndex >= SpriteManager.MAX_COUNT ) sprIndex = -1;
            if( sprIndex >= 0 ){
                // The press restarts age at 10 and clears swipeReset, so this press can report a
                // swipe.
                this.pressed[sprIndex]                  = true;
                this.age[sprIndex]                      = 10;
                this.touchIdOf[sprIndex]                = touchId;
                this.touchStartX[sprIndex] =event.getX(actionIndex);
                this.touchStartY[sprIndex] =event.getY(actionIndex);
                this.swipeReset[sprIndex]=false;
            }
            // Within twice the stick radius of the ring centre, the pointer drives the stick. Its
            // landing point becomes the stick's zero, so update measures deflection from where the
            // finger landed, not from the ring centre. A sprite hit above does not stop the same
            // pointer from also taking this role.
            if(stickActive
               && Platform.distance(ringCenterX,ringCenterY,touchX,touchY) <= stickRadius*2){
                stickHeld = true;
                posX = touchX;
                posY = touchY;
                stickCenterX = touchX;
                stickCenterY = touchY;
                pointerState[touchId] = STICK_DRAW;
            } else if(dragEnabled){
                dragging = true;
                swipeStartX = touchX;
                swipeStartY = touchY;
                touchAnchorX = touchX;
                touchAnchorY = touchY;
                pointerState[touchId] = SWIPE_DRAG;
                }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Each move event carries every pointer, so ids 0 and 1 are each read at their own
            // index.
            for(int index = 0; index < touchCount; ++index) {
                final int readTouchId = event.getPointerId(index);
                if( ! (readTouchId <2 && readTouchId >=0) ) continue;
                // The pointer's coordinates are read at its own index, whatever its id.
                final int touchX = (int)event.getX(index) - offsetX;
                final int touchY = (int)event.getY(index) - offsetY;

                if( pointerState[readTouchId] == STICK_DRAW ){
                    posX = touchX;
                    posY = touchY;
                }
                // Checks every slot except 0, 36 and 37; while any of those other slots is held,
                // the drag anchor does not move, so the drag delta stays at zero.
                boolean anyPressed = false;
                for(int i = 0; i < MAX_COUNT; ++i) {
                    if( ! (i==36||i==37) && i != 0 && this.active[i] && this.pressed[i]) {
                        anyPressed = true;
                    }
                }
                if( pointerState[readTouchId] == SWIPE_DRAG && ! anyPressed ){
                    touchAnchorX = touchX;
                    touchAnchorY = touchY;
                }

                for(int i = 0; i < MAX_COUNT; ++i) {
                    // Each held sprite follows the pointer that pressed it. A pointer that drives
                    // the stick never updates sprite swipe positions.
                    if(this.active[i] && this.pressed[i] && this.touchIdOf[i] == readTouchId && pointerState[readTouchId] != STICK_DRAW) {
                        this.touchCurrentX[i] =touchX;
                        this.touchCurrentY[i] =touchY;
                        // direction is rebuilt on each move: a start of (100,100) and a current
                        // position of (130,90) give only bit 1, because Y moved just 10.
                        this.direction[i] = 0;
                        //Up-Down-Left-Right
                        if((this.touchStartY[i] - this.touchCurrentY[i]) >= 20) direction[i] |= 8;
                        if((this.touchStartY[i] - this.touchCurrentY[i]) <=-20) direction[i] |= 4;
                        if((this.touchStartX[i] - this.touchCurrentX[i]) >= 20) direction[i] |= 2;
                        if((this.touchStartX[i] - this.touchCurrentX[i]) <=-20) direction[i] |= 1;

                        if( this.direction[i] != 0)  this.swiped[i] = true;
                        // swipeReset overrides a detected direction, so after clearSwipe no swipe
                        // is reported until the slot is pressed again.
                        if( this.swipeReset[i] ) this.swiped[i] = false;
                    }
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // Only the lifting pointer's slots and role are released; the other pointer keeps its
            // sprites, stick or drag.
            float touchStartX = event.getX(actionIndex);
            float touchStartY = event.getY(actionIndex);
            int touchX = (int)touchStartX - offsetX;
            int touchY = (int)touchStartY - offsetY;
            for(int dataIndex = 0 , maxDataIndex = SpriteManager.MAX_COUNT; dataIndex < maxDataIndex; ++dataIndex) {
                if( !this.active[dataIndex] ) continue;
                if( this.touchIdOf[dataIndex] == touchId ) {
                    this.pressed[dataIndex]     = false;
                    this.touchIdOf[dataIndex]   = -1;
                }
            }

            // The role ends with its pointer; on the next update the stick returns to centre or
            // the drag delta becomes zero.
            if(pointerState[touchId] == STICK_DRAW) stickHeld = false;
            if(pointerState[touchId] == SWIPE_DRAG) dragging = false;
            pointerState[touchId] = 0;
            break;
        }
        // A cancelled gesture lets go of every slot, the stick and the drag of both pointers.
        case MotionEvent.ACTION_CANCEL: {
            for(int dataIndex = 0; dataIndex < SpriteManager.MAX_COUNT; ++dataIndex) {
                this.pressed[dataIndex]     = false;
                this.touchIdOf[dataIndex]   = -1;
            }
            stickHeld = false;
            dragging = false;
            pointerState[0] = pointerState[1] = 0;
            break;
        }}
    }

    /**
     * ringCenter is where the stick is drawn and hit-tested; moveRange is the finger travel for
     * full deflection; pos is the live stick finger and stickCenter is where it landed.
     */
    private boolean stickActive;
    private int ringCenterX;
    private int ringCenterY;
    private int moveRange;
    private int stickRadius;
    private boolean stickHeld;
    private int posX;
    private int posY;
    private int stickCenterX;
    private int stickCenterY;
    /**
     * Stick deflection from -1 to 1, computed in update.
     */
    private float stickX;
    private float stickY;
    private int stickTextureId;

    /**
     * Sets only the geometry; enableStick must also be called before the stick draws or takes
     * touches. Full deflection needs 60 units of travel.
     */
    public final void setStick(int centerX, int centerY, int stickRadius){
        ringCenterX = centerX;
        ringCenterY = centerY;
        moveRange = 60;
        this.stickRadius = stickRadius;
        stickTextureId = 126;
    }

    /**
     * Draws one slot with the same rules as the per-slot loop in drawAll, but checks
     * singleSelectable instead of selectable and does not draw the stick.
     */
    public final void drawSprite(final GL10 gl, int dataIndex ) {
        final float brightness = 0.7f + (Math.abs(this.elapsed) / 20.0f) * 0.3f;
        float alpha_t = 1.0f;
        if( singleSelectable ) alpha_t *= 1.0f - selectAnim ;
        // Slots with a negative texture id are skipped even when active.
        if(this.active[dataIndex] && (this.textureId[dataIndex] >= 0)) {
            if( !singleSelectable ) {
                gl.glColor4f(brightness, brightness, brightness, alpha_t );
                TextureHelper.drawRectRegion(gl, this.textureId[dataIndex], this.bounds[dataIndex], this.srcRects[dataIndex]);
            } else {
                int width        = this.bounds[dataIndex].right  - this.bounds[dataIndex].left;
                int height       = this.bounds[dataIndex].bottom - this.bounds[dataIndex].top;
                if( this.selectedIndex == -1 ){
                    // With nothing selected, each sprite starts up to 20% larger and shrinks to
                    // its true size as selectAnim falls to 0.
                    width = (int)((width)  * (1.0f + selectAnim * 0.2f));
                    height = (int)((height) * (1.0f + selectAnim * 0.2f));
                }
                // Keeps the resized rectangle centred on the original: bounds from 0 to 100 drawn
                // 120 wide start at -10.
                int baseX = (this.bounds[dataIndex].right + this.bounds[dataIndex].left - width) / 2;
                int baseY =(this.bounds[dataIndex].bottom + this.bounds[dataIndex].top - height) / 2;
                gl.glColor4f(brightness, brightness, brightness, alpha_t );
                TextureHelper.drawTextureRegion(gl
                                                , this.textureId[dataIndex]
                                                , baseX
                                                , baseY
                                                , this.srcRects[dataIndex].left
                                                , this.srcRects[dataIndex].top
                                                , width
                                                , height
                                                , this.srcRects[dataIndex].right  - this.srcRects[dataIndex].left
                                                , this.srcRects[dataIndex].bottom - this.srcRects[dataIndex].top );
                // Draws a second, full-brightness copy of the selected slot on top, growing toward
                // 1.5 times its size as selectAnim rises.
                if( dataIndex == this.selectedIndex ) {
                    width        = (int)((width)  * (1.0f + selectAnim *0.5f));
                    height       = (int)((height) * (1.0f + selectAnim *0.5f));
                    baseX = (this.bounds[dataIndex].right + this.bounds[dataIndex].left - width) / 2;
                    baseY =(this.bounds[dataIndex].bottom + this.bounds[dataIndex].top - height) / 2;
                    gl.glColor4f(1.0f,1.0f,1.0f, alpha_t );
                    TextureHelper.drawTextureRegion(gl
                                                    , this.textureId[dataIndex]
                                                    , baseX
                                                    , baseY
                                                    , this.srcRects[dataIndex].left
                                                    , this.srcRects[dataIndex].top
                                                    , width
                                                    , height
                                                    , this.srcRects[dataIndex].right  - this.srcRects[dataIndex].left
                                                    , this.srcRects[dataIndex].bottom - this.srcRects[dataIndex].top );
                }
            }
        }
    }
    /**
     * Places a slot on screen and chooses its texture region; it also activates the slot and
     * resets its hit scale to 1.
     */
    public final void setSpriteRects(final int spriteIndex
                                      , final int textureId
                                      , final int left
                                      , final int top
                                      , final int width
                                      , final int height
                                      , final int srcX
                                      , final int srcY
                                      , final int srcWidth
                                      , final int srcHeight) {
        this.scale[spriteIndex] = 1.0f;
        this.bounds[spriteIndex].set(left, top, left + width, top + height);
        this.srcRects[spriteIndex].set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        this.textureId[spriteIndex] = textureId;
        this.active[spriteIndex]    = true;
    }
    /**
     * Switches a slot on or off without changing its rects, press state or texture.
     */
    public final void setSpriteActive(final int spriteIndex, final boolean value) {
        this.active[spriteIndex] = value;
    }

    /**
     * Draws the stick when it is enabled, then each active slot in index order, so higher slots
     * are drawn later. drawJoystick picks pulsing brightness at full opacity, or steady brightness
     * at 75% opacity, for both.
     */
    public final void drawAll(GL10 gl, boolean drawJoystick){
        float brightness;
        float alpha_t ;
        if( drawJoystick ) {
            brightness = 0.7f + (Math.abs(this.elapsed) / 20.0f) * 0.3f;
            alpha_t = 1.0f;
        } else {
            brightness = 1.0f;
            alpha_t = 0.75f;
        }
        if( stickActive ){
            gl.glColor4f(brightness, brightness, brightness, alpha_t );
            // The ring is drawn at twice the radius, centred on the ring centre.
            TextureHelper.drawTextureRegion(gl, stickTextureId, ringCenterX-stickRadius, ringCenterY-stickRadius, 1,1, stickRadius*2, stickRadius*2, 176, 176);
            // The knob moves at most half the radius from the centre: stickX 1.0 with radius 80
            // puts it 40 to the right.
            int knobX = this.ringCenterX + (int)((this.stickX*stickRadius)/2);
            int knobY = this.ringCenterY + (int)((this.stickY*stickRadius)/2);
            TextureHelper.drawTextureRegion(gl, stickTextureId, knobX-stickRadius/2, knobY-stickRadius/2, 179, 145, stickRadius, stickRadius, 80, 80);
        }
        // In selection mode every sprite's alpha is scaled by 1 - selectAnim.
        if( selectable ) alpha_t *= 1.0f - selectAnim;


        for(int dataIndex =0 ; dataIndex < SpriteManager.MAX_COUNT; ++dataIndex){
            if( !this.active[dataIndex]) continue;
            if( this.textureId[dataIndex] >= 0 ) {
                if( ! this.selectable ){
                    gl.glColor4f(brightness, brightness, brightness, alpha_t );
                    TextureHelper.drawRectRegion(gl, this.textureId[dataIndex], this.bounds[dataIndex], this.srcRects[dataIndex]);
                } else {
                    int width        = this.bounds[dataIndex].right  - this.bounds[dataIndex].left;
                    int height       = this.bounds[dataIndex].bottom - this.bounds[dataIndex].top;
                    if( this.selectedIndex == -1 ){
                        width = (int)((width)  * (1.0f + selectAnim * 0.2f));
                        height = (int)((height) * (1.0f + selectAnim * 0.2f));
                    }
                    int baseX = (this.bounds[dataIndex].right + this.bounds[dataIndex].left - width) / 2;
                    int baseY =(this.bounds[dataIndex].bottom + this.bounds[dataIndex].top - height) / 2;
                    gl.glColor4f(brightness, brightness, brightness, alpha_t );
                    TextureHelper.drawTextureRegion(gl
                                                    , this.textureId[dataIndex]
                                                    , baseX
                                                    , baseY
                                                    , this.srcRects[dataIndex].left
                                                    , this.srcRects[dataIndex].top
                                                    , width
                                                    , height
                                                    , this.srcRects[dataIndex].right  - this.srcRects[dataIndex].left
                                                    , this.srcRects[dataIndex].bottom - this.srcRects[dataIndex].top );
                    if( dataIndex == this.selectedIndex ) {
                        width        = (int)((width)  * (1.0f + selectAnim *0.5f));
                        height       = (int)((height) * (1.0f + selectAnim *0.5f));
                        baseX = (this.bounds[dataIndex].right + this.bounds[dataIndex].left - width) / 2;
                        baseY =(this.bounds[dataIndex].bottom + this.bounds[dataIndex].top - height) / 2;
                        gl.glColor4f(1.0f,1.0f,1.0f, alpha_t );
                        TextureHelper.drawTextureRegion(gl
                                                        , this.textureId[dataIndex]
                                                        , baseX
                                                        , baseY
                                                        , this.srcRects[dataIndex].left
                                                        , this.srcRects[dataIndex].top
                                                        , width
                                                        , height
                                                        , this.srcRects[dataIndex].right  - this.srcRects[dataIndex].left
                                                        , this.srcRects[dataIndex].bottom - this.srcRects[dataIndex].top );
                    }
                }
            }
        }
    }
    public final void setListener(final Callback callback) {
        // Passing null turns selection mode off. A callback turns it on with selectAnim at 1, so
        // sprites fade in as update lowers it.
        this.selectable        = (callback != null);
        this.selectedIndex     = -1;
        this.selectAnim        = 1.0f;
        this.callback        = callback;
    }
    /**
     * Call once per frame after input. The edge queries compare values latched here, so a second
     * call in the same frame erases the edges.
     */
    public final void update() {
        this.elapsed += 1;
        if(this.elapsed >= 20) this.elapsed = -20;
        if(this.selectable == true) {
            if(this.selectedIndex == -1) {
                // selectAnim moves 0.1 per update, so a full fade takes 10 updates.
                this.selectAnim = Math.max(0.0f,this.selectAnim - 0.1f);
            } else this.selectAnim = Math.min(1.0f, this.selectAnim + 0.1f);
        }
        this.lastPressedBits    = this.updatedBits;
        this.updatedBits        = this.touchRequest | this.pressedRequest; // Last tapped
        this.requestedBefore    = this.requestedNow;
        this.requestedNow       = this.primaryPressed;

        if( stickActive ){
            if( stickHeld ){
                // Offset from the landing point divided by moveRange, then clamped: 30 units right
                // gives 0.5, and 90 units right gives 1.0.
                stickX = Math.max(-1.0f,Math.min(1.0f, (float)(posX - stickCenterX)/moveRange));
                stickY = Math.max(-1.0f,Math.min(1.0f, (float)(posY - stickCenterY)/moveRange));
            } else {
                // Once released, the stick returns to centre with zero output.
                posX = ringCenterX;
                posY = ringCenterY;
                stickX = 0.0f;
                stickY = 0.0f;
            }
        }
        if( dragEnabled ){
            if( dragging ) {
                // The delta is movement since the last update; moving start to the anchor means
                // each frame reports only new motion, so an anchor going from 100 to 112 gives 12,
                // then 0 if it stays.
                swipeDeltaX = touchAnchorX - swipeStartX;
                swipeDeltaY = touchAnchorY - swipeStartY;
                swipeStartX = touchAnchorX;
                swipeStartY = touchAnchorY;
            } else {
                swipeDeltaX = 0;
                swipeDeltaY = 0;
            }
        }


        for(int dataIndex = 0; dataIndex < SpriteManager.MAX_COUNT; ++ dataIndex) {
            if(this.active[dataIndex] == false) continue;
            this.prevDown[dataIndex] = this.down[dataIndex];
            this.down[dataIndex]     = this.pressed[dataIndex];
            this.age[dataIndex] += 1;
            // A selection is made only while none exists, on the frame a slot goes from up to
            // down; non-clickable slots still fire the callback but never become selected.
            if((this.selectable == true)
                  && (this.selectedIndex == -1)
                  && (this.down[dataIndex])
                  && (this.prevDown[dataIndex] == false)) {
                if(this.clickable[dataIndex] == true) {
                    this.selectedIndex = dataIndex;
                    this.selectAnim     = 0.0f;
                }
                if(this.callback != null) this.callback.onSelected();
            }
        }
    }
    public final boolean  isSpriteActive(final int spriteIndex) { return this.active[spriteIndex]; }
    /**
     * True for the one update in which the primary pointer became pressed.
     */
    public final boolean  justPressed() { return (this.requestedNow == true)
                && (this.requestedBefore == false);
        }
    /**
     * Per-slot queries return state latched by the last update, not live touch state.
     */
    public final boolean  isDown(final int spriteIndex) { return this.down[spriteIndex]; }
    public final boolean  isPressed() { return this.requestedNow; }
    public final boolean  justDown(int spriteIndex) { return (this.down[spriteIndex] == true)
                && (this.prevDown[spriteIndex] == false);
        }
    public final boolean  justReleased() { return (this.requestedNow == false)
                && (this.requestedBefore == true);
        }
    public final boolean  justUp(final int spriteIndex) { return (this.down[spriteIndex] == false)
                && (this.prevDown[spriteIndex] == true);
        }
    public final int    getTouchX() { return this.touchX; }
    public final int    getAge(final int spriteIndex) { return this.age[spriteIndex]; }
    public final int    getTouchY() { return this.touchY; }
    /**
     * True only after the selection animation finishes, about 10 updates after the press.
     */
    public final boolean  isSelected(final int spriteIndex) { return ((this.selectedIndex != -1)
                                                                         && (this.selectAnim >= 1.0f)
                                                                         && (this.selectedIndex == spriteIndex));
    }
    /**
     * Makes the stick draw and accept touches; setStick supplies its geometry.
     */
    public final void   enableStick() {
        stickActive = true;
    }

    private int swipeStartX;
    private int swipeStartY;
    private int swipeDeltaX;
    private int swipeDeltaY;

    public final float  getStickX()    { return stickX; }
    public final float  getStickY()    { return stickY; }
    public final void   enableDrag()   { dragEnabled = true; }
    public final int    getDragDeltaX(){ return swipeDeltaX; }
    public final int    getDragDeltaY(){ return swipeDeltaY; }
    public final boolean  isDragging(){ return dragging; }
    /**
     * Swipe queries cover slot 1 only.
     */
    public final boolean  isSwiped() {
        return swiped[1] && ! (swipeReset[1] == true);
    }
    /**
     * Keeps isSwiped false until slot 1 is pressed again.
     */
    public final void   clearSwipe() {
        swiped[1] = false;
        swipeReset[1] = true;
    }
    public final int    getSwipeDir()  { return direction[1]; }

    /**
     * Turns off the slots, stick and drag but, unlike reset, keeps the Rect objects, swipe data
     * and pointer roles; selection mode ends with selectAnim at 1.
     */
    public final void   clearInputs() {
        this.stickActive         = false;
        dragEnabled     = false;
        for(int i = 0; i < SpriteManager.MAX_COUNT; ++i) {
            this.active[i]      = false;
            this.age[i]         = 0;
            this.down[i]        = false;
            this.prevDown[i]    = false;
            this.pressed[i]     = false;
            this.touchIdOf[i]   = -1;
            this.textureId[i]   = 0;
            this.clickable[i]   = true;
            this.scale[i]       = 1.0f;
        }
        this.selectable        = false;
        this.selectedIndex     = -1;
        this.selectAnim         = 1.0f;
        this.callback        = null;
    }
    /**
     * Returning to -1 lets the next fresh press select again, and in selection mode it starts the
     * fade back to visible.
     */
    public final void   clearSelection() { this.selectedIndex = -1; }

    /**
     * Copies the rects' values, so moveDragRect moves slot 11 alone and the source slot stays.
     */
    public final void   copyToDragSlot(final int index) {
        // Slot 11's previous contents are overwritten, while its press state, age and clickable
        // flag stay as they were.
        this.scale[11]       = this.scale[index];
        this.bounds[11].set(this.bounds[index]);
        this.srcRects[11].set(this.srcRects[index]);
        this.textureId[11]   = this.textureId[index];
        this.active[11]     = true;
    }
    /**
     * Moves are relative: calling with (5, -3) twice shifts slot 11 by 10 right and 6 up.
     */
    public final void   moveDragRect(final int x, final int y) {
        this.bounds[11].left      += x;
        this.bounds[11].top       += y;
        this.bounds[11].right     += x;
        this.bounds[11].bottom    += y;
    }
}
