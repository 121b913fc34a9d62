/*
 * Shows dialogue one line at a time, in one of two forms chosen by whether open receives an Actor.
 * With an actor it is a speech bubble that follows that actor; without one it is a bottom panel
 * with a speaker portrait, a name and a continue marker. After open, update runs once per tick to
 * page through the lines, and draw runs once per frame. The bubble grows and shrinks inside draw,
 * while the panel slides and reveals inside update. A second panel box, held as child, shows
 * right-side speakers, and the two boxes pass hasTurn and furthestIndex between them.
 */
import javax.microedition.lcdui.Graphics;

final class DialogueBox {
    /**
     * A non-null target selects the speech bubble drawn over this actor; null selects the bottom
     * conversation panel.
     */
    private Actor target = null;
    private Sprite textRenderer = null;
    /**
     * Box for right-side speakers, created by update on the first right-side line; only the box
     * that opened the conversation sets it.
     */
    private DialogueBox child = null;
    /**
     * Ticks a page stays up before it advances by itself; 0 means the player advances with a key.
     * A bubble is never 0 after open.
     */
    private int duration = 0;
    private int tickCounter = 0;
    /**
     * First wrapped line that is drawn; it moves in steps of two.
     */
    private int scrollOffset = 0;
    /**
     * True while the box is showing or growing in. False starts the close animation, after which
     * the box resets, or reopens on pendingIndex if pendingAdvance is set.
     */
    private boolean opening = false;
    /**
     * For a bubble, the drawn width, from 0 up to boxWidth. For a panel, the portrait's x offset,
     * which slides from -100 up to 1 and back below -1.
     */
    private int slideOffset = 0;
    private int lastIndex;
    /**
     * Starts at firstIndex and is moved forward by update; once it reaches lastIndex the
     * conversation ends.
     */
    private int furthestIndex;
    private int currentIndex;
    private boolean useStringTable = false;
    /**
     * Result of wrapText; entry 0 is compared with scrollOffset + 2 to decide whether another page
     * remains.
     */
    private short[] textLayout = null;
    private boolean active = false;
    private boolean isLeftSpeaker;
    /**
     * Whether this box owns the conversation now; a box without it waits while opening until the
     * turn comes back.
     */
    private boolean hasTurn = true;
    /**
     * Set by queueJump: after sliding out, the box reopens on pendingIndex instead of finishing.
     */
    private boolean pendingAdvance = false;
    private int pendingIndex;
    /**
     * Panel fade-in ticks. Draw divides the tint alpha of 136 by this value, giving 27, 34, 45, 68
     * and 136 as it counts from 5 down to 1.
     */
    private int introTicks = 5;
    /**
     * Panel text-reveal ticks, counted down by update after the slide-in; only open resets them.
     */
    private int revealTicks = 3;
    /**
     * The portrait, continueMarker and boxWidth are static, so every box shares them. Opening any
     * conversation box replaces both cursors, and opening any bubble changes the width used by all
     * bubbles.
     */
    private static Cursor continueMarker = null;
    private static Cursor portrait = null;
    private static int counter = 0;
    private static int boxWidth = 400;

    
    /**
     * Loads lines firstIndex to lastIndex into this box. A bubble measures its first line to size
     * the shared boxWidth and is always timed, with 30 ticks as the default. A panel recreates the
     * shared cursors and wraps at 541 px, and if it is key-driven it marks the active event as
     * waiting for a key.
     */
    final void open(Actor newTarget, Sprite newTextRenderer, boolean useStringTable,
            int firstIndex, int lastIndex, int duration)
    {
        this.reset();
        this.child = null;
        this.target = newTarget;
        this.textRenderer = newTextRenderer;
        this.useStringTable = useStringTable;
        this.furthestIndex = firstIndex;
        this.currentIndex = firstIndex;
        this.lastIndex = lastIndex;
        
        // A negative duration is stored as 0, the key-driven case.
        if (duration <= 0) {
            this.duration = 0;
        } else {
            this.duration = duration;
        }
        
        this.tickCounter = 0;
        this.scrollOffset = 0;
        this.opening = true;
        this.slideOffset = -100;
        this.introTicks = 5;
        this.revealTicks = 3;
        this.hasTurn = true;
        
        if (this.target != null) {
            String text = currentText();
            // prepareText must run before textWidth, because the width is read from the text
            // just prepared.
            this.textRenderer.prepareText(text);
            
            // Adds 12 px of padding: text 250 px wide gives a box of 262, while text 420 px wide
            // is capped at 400.
            boxWidth = Sprite.textWidth() + 12;
            if (boxWidth > 400) {
                boxWidth = 400;
            }
            
            // The wrap width leaves a 6 px margin on each side.
            this.textLayout = this.textRenderer.wrapText(text, boxWidth - 6 - 6, 0);
            
            if (this.duration == 0) {
                this.duration = 30;
            }
            
            // The bubble grows from zero width in draw; the panel keeps -100 so its portrait
            // slides in from off screen.
            this.slideOffset = 0;
        } else {
            // Defaults to the right side; for a '#' line, the currentText call below overwrites
            // it.
            this.isLeftSpeaker = false;
            this.pendingAdvance = false;
            
            continueMarker = null;
            continueMarker = new Cursor(GameScreen.sprites[7], 0, 0);
            continueMarker.setAnimation(11, -1);
            
            portrait = null;
            portrait = new Cursor(GameScreen.sprites[7], 0, 0);
            portrait.setAnimation(0, -1);
            
            // currentText also sets isLeftSpeaker and the portrait animation, so it must run after
            // the portrait is created.
            this.textLayout = this.textRenderer.wrapText(this.currentText(), 541, 0);
            
            this.hasTurn = true;
            
            if (this.duration == 0 && GameScreen.activeEvent != null) {
                GameScreen.activeEvent.awaitingKey = true;
            }
            
            GameScreen.playSound(23);
        }
        
        this.active = true;
    }

    /**
     * Clears the box so that isActive is false and draw and update return at once; the child and
     * the timing fields are kept.
     */
    final void reset() {
        this.target = null;
        this.textRenderer = null;
        this.textLayout = null;
        this.active = false;
    }

    static void clearPortraits() {
        continueMarker = null;
        portrait = null;
    }

    /**
     * Returns the text for currentIndex. With useStringTable it only looks the id up. Otherwise a
     * '#' line also updates isLeftSpeaker and, if the portrait exists, its animation, and loses
     * its three-character header. Draw calls this every frame, so the shared portrait is set to
     * this box's line just before this box draws it.
     */
    private String currentText() {
        if (this.useStringTable) {
            return GameScreen.getString(this.currentIndex);
        }
        
        // Lines starting with '#' carry the speaker side (char 1) and the portrait (char 2)
        if (GameScreen.levelStrings[this.currentIndex].startsWith("#")) {
            if (GameScreen.levelStrings[this.currentIndex].charAt(1) == '0') {
                this.isLeftSpeaker = true;
            } else {
                this.isLeftSpeaker = false;
            }
            
            if (portrait != null) {
                switch (GameScreen.levelStrings[this.currentIndex].charAt(2)) {
                    // Digits 0 to 9 select animations 0 to 9; any other character selects 10.
                    case '0':
                        portrait.setAnimation(0, -1);
                    break;
                    case '1':
                        portrait.setAnimation(1, -1);
                    break;
                    case '2':
                        portrait.setAnimation(2, -1);
                    break;
                    case '3':
                        portrait.setAnimation(3, -1);
                    break;
                    case '4':
                        portrait.setAnimation(4, -1);
                    break;
                    case '5':
                        portrait.setAnimation(5, -1);
                    break;
                    case '6':
                        portrait.setAnimation(6, -1);
                    break;
                    case '7':
                        portrait.setAnimation(7, -1);
                    break;
                    case '8':
                        portrait.setAnimation(8, -1);
                    break;
                    case '9':
                        portrait.setAnimation(9, -1);
                    break;
                    default:
                        portrait.setAnimation(10, -1);
                    break;
                }
            }
            
            return GameScreen.levelStrings[this.currentIndex].substring(3);
        }
        
        return GameScreen.levelStrings[this.currentIndex];
    }

    final boolean isReady() {
        return this.hasTurn;
    }

    final boolean isActive() {
        return this.active;
    }

    /** The line or text id the box shows. */
    final int getTextId() {
        return this.currentIndex;
    }

    /**
     * After open, duration is never negative, so this is true only when duration is 0.
     */
    final boolean isKeyDriven() {
        if (this.duration <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the box held as GameScreen.dialog's child, not for GameScreen.dialog itself.
     */
    private boolean isChild() {
        // GameScreen.dialog must be set whenever this runs.
        if (this == GameScreen.dialog.child) {
            return true;
        }
        return false;
    }

    /**
     * Starts the slide-out; update then reopens the box on index instead of finishing.
     */
    private void queueJump(int index) {
        this.opening = false;
        this.pendingAdvance = true;
        this.pendingIndex = index;
    }

    /**
     * Starts the slide-out with nothing pending, so the box finishes once it is off screen.
     */
    private void close() {
        this.opening = false;
        this.pendingAdvance = false;
    }

    /*
     * Render the dialogue box and portraits
     */
    final void draw() {
        if (!this.active) {
            return;
        }
        
        if (this.child != null) {
            this.child.draw();
        }
        
        int boxX;
        if (this.target != null) {
            // Centers the box on the actor, then clamps it into the 640 px width. For example,
            // boxWidth 200 with screenX 60 gives -40, which is clamped to 0.
            boxX = -boxWidth / 2 + this.target.screenX;
            
            if (boxX < 0) {
                boxX = 0;
            } else if (boxX + boxWidth > 640) {
                boxX = 640 - boxWidth;
            }
            
            // Takes the larger y of two values: 105 px above screenY, or screenY plus the hit-box
            // difference shifted right 8 bits, less 45.
            int boxY = BaseCanvas.max(-105 + this.target.screenY, (this.target.hitBox[1] - this.target.hitBox[3] >> 8)
                    + this.target.screenY - 45);
            
            // While growing, the width rises 20 per frame up to boxWidth, and the height scales
            // with it while the bottom edge stays at boxY + 45. For example, boxWidth 200 at width
            // 100 gives height 22 at x boxX + 50.
            if (this.opening && this.slideOffset < boxWidth) {
                this.slideOffset += 20;
                if (this.slideOffset >= boxWidth) {
                    this.slideOffset = boxWidth;
                }
                
                BaseCanvas.setColor(-1);
                int expandedHeight = this.slideOffset * 45 / boxWidth;
                BaseCanvas.fillRoundRect(boxX + (boxWidth - this.slideOffset >> 1), boxY + 45 - expandedHeight, this.slideOffset, expandedHeight, 20, 15);
                
                BaseCanvas.setColor(0);
                BaseCanvas.drawRoundRect(boxX + (boxWidth - this.slideOffset >> 1), boxY + 45 - expandedHeight, this.slideOffset, expandedHeight, 20, 15);
            } else if (!this.opening) {
                // Shrinking mirrors the growth and resets the box once the width reaches 0.
                if (this.slideOffset <= 0) {
                    this.reset();
                    return;
                }
                
                this.slideOffset -= 20;
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                    this.reset();
                    return;
                }
                
                BaseCanvas.setColor(-1);
                int expandedHeight = this.slideOffset * 45 / boxWidth;
                BaseCanvas.fillRoundRect(boxX + (boxWidth - this.slideOffset >> 1), boxY + 45 - expandedHeight, this.slideOffset, expandedHeight, 20, 15);
                
                BaseCanvas.setColor(0);
                BaseCanvas.drawRoundRect(boxX + (boxWidth - this.slideOffset >> 1), boxY + 45 - expandedHeight, this.slideOffset, expandedHeight, 20, 15);
            } else {
                BaseCanvas.setColor(-1);
                BaseCanvas.fillRoundRect(boxX, boxY, boxWidth, 45, 20, 15);
                
                BaseCanvas.setColor(0);
                BaseCanvas.drawRoundRect(boxX, boxY, boxWidth, 45, 20, 15);
                
                // The 7 px wide tail starts left of center when the facing is 0 and right of
                // center otherwise; its tip sits 7 px below the box.
                boolean facingRight = Actor.getFacing(this.target.direction) == 0;
                int tailX = boxX + (boxWidth >> 1);
                
                if (facingRight) {
                    tailX -= 12;
                } else {
                    tailX += 5;
                }
                
                int tailY = boxY + 45;
                int targetCenterX = GameScreen.toScreenX(this.target.hitBox[0] + (this.target.hitBox[2] - this.target.hitBox[0]) / 2);
                // The tip points at the hit-box center when the facing is 0 and screenX is right
                // of that center, or when the facing is not 0 and screenX is left of it; otherwise
                // it points at screenX.
                int tipX = facingRight && this.target.screenX > targetCenterX || !facingRight && this.target.screenX < targetCenterX
                        ? targetCenterX
                        : this.target.screenX;
                int tipY = tailY + 7;
                
                BaseCanvas.setColor(-1);
                BaseCanvas.fillTriangle(tailX, tailY, tailX + 7, tailY, tipX, tipY);
                
                BaseCanvas.setColor(0);
                BaseCanvas.drawLine(tailX, tailY, tipX, tipY);
                BaseCanvas.drawLine(tailX + 7, tailY, tipX, tipY);
                
                // The layout is rewrapped each frame from the same prefixed string that is drawn,
                // so the lines match. Two lines are shown, starting at scrollOffset.
                this.textLayout = this.textRenderer.wrapText(new StringBuffer().append("\\1").append(this.currentText()).toString(), boxWidth - 6 - 6, 0);
                
                this.textRenderer.setPalette(1);
                this.textRenderer.drawWrapped(BaseCanvas.graphics, new StringBuffer().append("\\1").append(this.currentText()).toString(), this.textLayout, boxX + boxWidth / 2,
                        boxY + 22, this.scrollOffset, 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            // The panel is raised 10 px while the letterbox is showing.
            int offsetY = 0;
            if (GameScreen.letterboxHeight > 0) {
                offsetY = -10;
            }
            
            int fadeAlpha = 136;
            if (this.introTicks != 0) {
                fadeAlpha /= this.introTicks;
            }
            
            // The tint band is 60 px tall and spans the full 640 px width.
            GameScreen.fillTint(fadeAlpha << 24, 160, 15, 0, 252 + offsetY, 640, 60);
            this.textLayout = this.textRenderer.wrapText(new StringBuffer().append("\\0").append(this.currentText()).toString(), 471, 0);
            
            // A left speaker's portrait is placed at slideOffset from the left edge and a right
            // speaker's at the same distance in from x 640, with the lowest flag bit cleared or
            // set to match.
            if (this.isLeftSpeaker) {
                portrait.flags &= -2;
                portrait.drawAt(this.slideOffset, 311 + offsetY);
            } else {
                portrait.flags |= 1;
                portrait.drawAt(640 - this.slideOffset, 311 + offsetY);
            }
            
            // A box without the turn holds its portrait at frame 0.
            if (!this.hasTurn) {
                portrait.setFrame(0);
            }
            
            portrait.wrapFrame();
            BaseCanvas.setArgbColor(-2130706433);
            
            // The name and text wait until the portrait has finished sliding in.
            if (this.opening && this.slideOffset < 1) {
                return;
            }
            
            this.textRenderer.setPalette(5);
            BaseCanvas.setColor(16777215);
            
            // The name's string id is 105 plus the digit in the line's third character; for
            // example, a line starting "#13" gives string 108.
            String nameText = GameScreen.getString(105 + (GameScreen.levelStrings[this.currentIndex].charAt(2) - '0'));
            short[] nameLayout = this.textRenderer.wrapText(nameText, 105, 0);
            
            if (this.isLeftSpeaker) {
                this.textRenderer.drawWrapped(BaseCanvas.graphics, nameText, nameLayout, 65, offsetY + 332, 0, 999, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                this.textRenderer.drawWrapped(BaseCanvas.graphics, nameText, nameLayout, 575, offsetY + 332 - 15, 0, 999, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            this.textRenderer.setPalette(0);
            this.textLayout = this.textRenderer.wrapText(new StringBuffer().append("\\0").append(this.currentText()).toString(), 541, 0);
            
            if (this.isLeftSpeaker) {
                // The text is revealed in a widening band as revealTicks goes 3, 2, 1, with clip
                // widths 180, 270 and 541. At 0, no clip is applied. A right speaker's band grows
                // leftward from x 566.
                if (this.revealTicks > 0) {
                    BaseCanvas.setClip(93, 252 + offsetY, 541 / this.revealTicks, 60);
                }
                // A left speaker's text starts at x 93, beside the portrait; a right speaker's
                // starts at x 25.
                this.textRenderer.drawWrapped(BaseCanvas.graphics, new StringBuffer().append("\\0").append(this.currentText()).toString(), this.textLayout, 93, 262 + offsetY,
                        this.scrollOffset, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.revealTicks > 0) {
                    BaseCanvas.setClip(566 - 541 / this.revealTicks, 252 + offsetY, 541 / this.revealTicks, 60);
                }
                this.textRenderer.drawWrapped(BaseCanvas.graphics, new StringBuffer().append("\\0").append(this.currentText()).toString(), this.textLayout, 25, 262 + offsetY, this.scrollOffset,
                        2, Graphics.TOP | Graphics.LEFT);
            }
            
            // Restores the clip to the full 640 by 360 screen for later drawing.
            BaseCanvas.setClip(0, 0, 640, 360);
            // The marker and the blinking prompt appear only on a key-driven box that holds the
            // turn, on the side away from the portrait.
            if (this.duration <= 0 && this.hasTurn) {
                if (this.isLeftSpeaker) {
                    continueMarker.drawAt(615, offsetY + 252);
                } else {
                    continueMarker.drawAt(100, offsetY + 252);
                }
                
                if (GameScreen.isBlinkOn()) {
                    this.textRenderer.drawString(BaseCanvas.graphics, GameScreen.getString(13), 320, 340, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /*
     * Update dialogue state and text scrolling
     */
    final void update() {
        if (!this.active) {
            return;
        }
        
        // The child updates first, so its hasTurn flag is current when read below.
        if (this.child != null) {
            this.child.update();
        }
        
        // A waiting box takes the turn back once the child has given it up; otherwise it idles
        // while opening.
        if (!this.hasTurn && !this.pendingAdvance) {
            if (this.child != null && !this.child.hasTurn) {
                this.hasTurn = true;
            } else if (this.opening) {
                return;
            }
        }
        
        if (this.target != null) {
            // Waits until draw has finished the grow or shrink animation.
            if (this.opening && this.slideOffset < boxWidth || !this.opening && this.slideOffset > 0) {
                return;
            }
            
            // tickCounter is capped at duration, so the page advances on the tick where it reaches
            // duration.
            this.tickCounter++;
            if (this.tickCounter > this.duration) {
                this.tickCounter = this.duration;
            }
            
            if (this.tickCounter == this.duration) {
                // For example, with textLayout[0] at 5, pages start at 0, 2 and 4. At 4, 6 is not
                // below 5, so the next line or the close follows.
                if (this.scrollOffset + 2 < this.textLayout[0]) {
                    this.scrollOffset += 2;
                    this.tickCounter = 0;
                } else if (this.currentIndex < this.lastIndex) {
                    this.currentIndex++;
                    this.scrollOffset = 0;
                    this.tickCounter = 0;
                    this.textLayout = this.textRenderer.wrapText(this.currentText(), boxWidth - 6 - 6, 0);
                } else {
                    // Starts the shrink in draw, which resets the box when the width reaches 0.
                    this.opening = false;
                }
            }
        } else {
            // Both cursors are shared, so every active panel box advances them.
            portrait.update(BaseCanvas.frameDelta);
            continueMarker.update(BaseCanvas.frameDelta);
            
            if (this.introTicks > 0) {
                this.introTicks--;
                if (this.introTicks < 0) {
                    this.introTicks = 0;
                }
                return;
            }
            
            // The slide-in from -100 at 16 per tick takes seven steps, with the last one clamped
            // to 1. After a queued jump the offset starts at 0, so it takes one step.
            if (this.opening && this.slideOffset < 1) {
                this.slideOffset += 16;
                if (this.slideOffset >= 1) {
                    this.slideOffset = 1;
                }
                return;
            }
            
            if (!this.opening) {
                // The slide-out drops the offset from 1 to -15 on the first tick; on the next tick
                // it is past this check.
                if (this.slideOffset > -1) {
                    this.slideOffset -= 16;
                    return;
                }
                
                // Reopens on the queued line with the offset at 0. revealTicks is not reset here,
                // so no reveal band is shown.
                if (this.pendingAdvance) {
                    this.slideOffset = 0;
                    this.opening = true;
                    this.currentIndex = this.pendingIndex;
                    this.scrollOffset = 0;
                    this.tickCounter = 0;
                    return;
                } else {
                    // After finishing, the main box shuts down itself and its child. The child
                    // box stays active.
                    if (!this.isChild()) {
                        this.reset();
                        if (this.child != null) {
                            this.child.reset();
                        }
                        
                        this.child = null;
                        // Releases the event's key wait that open set for a key-driven
                        // conversation.
                        if (this.duration == 0 && GameScreen.activeEvent != null) {
                            GameScreen.activeEvent.awaitingKey = false;
                        }
                    }
                    return;
                }
            }
            
            // Three ticks of reveal, matching the clip widths in draw, come before paging starts.
            if (this.revealTicks > 0) {
                this.revealTicks--;
                return;
            }
            
            this.tickCounter++;
            if (this.tickCounter > this.duration) {
                this.tickCounter = this.duration;
            }
            
            // A timed box advances when the counter reaches duration; a key-driven one advances
            // when GameScreen.isAnyKeyPressed reports a key in its mask.
            if (this.duration > 0 && this.tickCounter == this.duration || this.duration <= 0 && GameScreen.isAnyKeyPressed(16416)) {
                GameScreen.playSound(20);
                
                if (this.scrollOffset + 2 < this.textLayout[0]) {
                    this.scrollOffset += 2;
                    this.tickCounter = 0;
                    return;
                }
                
                // At the last line, closing either box closes the other too, so both slide out;
                // the main box then resets both once it is off screen.
                if (this.currentIndex >= this.lastIndex || this.furthestIndex >= this.lastIndex) {
                    if (this.isChild()) {
                        this.close();
                        GameScreen.dialog.close();
                        return;
                    } else {
                        this.close();
                        if (this.child != null) {
                            this.child.close();
                        }
                        return;
                    }
                }
                
                // furthestIndex holds the furthest line given to either box, so it catches up before
                // taking the next one. It must stay within GameScreen.levelStrings.
                if (this.furthestIndex < this.currentIndex) {
                    this.furthestIndex = this.currentIndex;
                }
                
                this.furthestIndex++;
                
                if (this.isChild()) {
                    // For the child box, right-side lines stay in this box. Any other line is
                    // handed to GameScreen.dialog, which takes the turn.
                    if (GameScreen.levelStrings[this.furthestIndex].startsWith("#") && GameScreen.levelStrings[this.furthestIndex].charAt(1) != '0') {
                        // A right-side line stays in the child, which moves on one line and
                        // rewraps.
                        this.currentIndex++;
                        this.scrollOffset = 0;
                        this.tickCounter = 0;
                        this.textLayout = this.textRenderer.wrapText(this.currentText(), 541, 0);
                        return;
                    }
                    
                    // The turn passes to GameScreen.dialog, which either reaches the new line
                    // through a slide-out or takes it in place.
                    this.hasTurn = false;
                    
                    GameScreen.dialog.hasTurn = true;
                    
                    if (GameScreen.levelStrings[this.furthestIndex].charAt(2) != GameScreen.dialog.currentText().charAt(2)) {
                        GameScreen.dialog.queueJump(this.furthestIndex);
                        return;
                    }
                    
                    GameScreen.dialog.currentIndex = this.furthestIndex;
                    return;
                }
                
                // A line without '#' simply moves this box on one line, below.
                if (GameScreen.levelStrings[this.furthestIndex].startsWith("#")) {
                    if (GameScreen.levelStrings[this.furthestIndex].charAt(1) != '0') {
                        // The first right-side line creates the child, which shares this box's
                        // renderer, timing and line range. Opening it replaces the shared
                        // portrait and continue marker.
                        if (this.child == null) {
                            this.child = new DialogueBox();
                            this.child.open(null, this.textRenderer, this.useStringTable, this.furthestIndex, this.lastIndex, this.duration);
                        } else {
                            this.child.hasTurn = true;
                            
                            // A portrait change between consecutive lines makes the child slide
                            // out and back in; otherwise the child switches lines in place.
                            if (GameScreen.levelStrings[this.furthestIndex].charAt(2) != GameScreen.levelStrings[this.furthestIndex - 1].charAt(2)) {
                                this.child.queueJump(this.furthestIndex);
                                return;
                            }
                            
                            this.child.currentIndex = this.furthestIndex;
                        }
                        
                        // The right side now holds the turn, so this box no longer has it.
                        this.hasTurn = false;
                        return;
                    }
                    
                    // A left-side line takes the turn back from the child.
                    if (this.child != null) {
                        this.hasTurn = true;
                        this.child.hasTurn = false;
                    }
                    
                    // This box follows the same rule: a portrait change from the previous line
                    // goes through queueJump.
                    if (GameScreen.levelStrings[this.furthestIndex].charAt(2) != GameScreen.levelStrings[this.furthestIndex - 1].charAt(2)) {
                        this.hasTurn = true;
                        this.queueJump(this.furthestIndex);
                        return;
                    }
                }
                
                // With the same speaker and portrait, the box moves on one line and rewraps at the
                // panel width.
                this.currentIndex++;
                this.scrollOffset = 0;
                this.tickCounter = 0;
                this.textLayout = this.textRenderer.wrapText(this.currentText(), 541, 0);
            }
        }
    }
}
