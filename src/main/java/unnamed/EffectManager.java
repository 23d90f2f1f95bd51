/*
 * Keeps the list of active combat effects, creates them from numeric effect and event ids,
 * advances them on each update, and draws them together with up to three short-lived sprites and a
 * full-screen flash. An effect's phase selects how it behaves. Phase 1 applies an amount in ticks
 * over time. Phase 66 clears a target's pending state once a deadline passes. Effects marked
 * triggered travel toward their target and resolve when they reach it. triggerEffect2,
 * triggerEvent and hit resolution in updateEffects add entries through createEffect or
 * getOrCreateEffect; updateEffects removes finished ones, and draw reads each effect's x, y and
 * kind, adding the anchor's position when one is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager
{
    /**
     * Holds Effect objects in insertion order; the removal loops below depend on elements shifting
     * down after removeElementAt.
     */
    public Vector effects;

    /**
     * Both tables hold 28 entries each, with values from -5 to 5.
     */
    public static final int[] cosOffsets;
    public static final int[] sinOffsets;
    
    /**
     * Three slots for one-shot sprites; addSprite fills the first empty slot or drops the oldest,
     * and draw clears a slot once its sprite finishes.
     */
    public Sprite2[] sprites;

    /**
     * Zero means no flash; any other value is an RGB int that the next draw fills over the whole
     * clip area before it resets the field to zero.
     */
    public int flashColor;
    
    /**
     * These sprites are created lazily and shared by every effect of the matching kind, so each
     * such effect drawn in one draw call repositions the sprite and advances it a frame.
     */
    private Sprite2 ringSprite;
    private Sprite2 explosionSprite;
    private Sprite2 smokeSprite;
    private Sprite2 bodySprite;
    /**
     * The kind bodySprite was last built for; when draw sees a different kind, it builds the
     * sprite again.
     */
    private byte bodyKind;
    
    static {
        cosOffsets = new int[] { 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 2, 3, 4, 4, 5 };
        sinOffsets = new int[] { 0, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5, -5, -4, -4, -3, -2, -1 };
    }
    
    public EffectManager() {
        this.effects = new Vector();
        this.sprites = new Sprite2[3];
    }
    
    /**
     * Removes only effects from this source that have no target, which are the phase-0 effects
     * triggerEvent adds; effects aimed at a target are kept.
     */
    public final void removeEffectsOf(final Actor source) {
        // The index advances only when nothing is removed, because removeElementAt shifts the next
        // element into slot i and it still has to be checked.
        int i = 0;
        while (i < this.effects.size()) {
            final Effect effect;
            if ((effect = (Effect)this.effects.elementAt(i)).source == source && effect.target == null) {
                this.effects.removeElementAt(i);
            }
            else {
                ++i;
            }
        }
    }
    
    /**
     * Removes every effect aimed at target, whatever its phase; it uses the same in-place loop as
     * removeEffectsOf.
     */
    public final void removeEffectsTargeting(final Actor target) {
        int i = 0;
        while (i < this.effects.size()) {
            final Effect effect;
            if ((effect = (Effect)this.effects.elementAt(i)).target == target) {
                this.effects.removeElementAt(i);
            }
            else {
                ++i;
            }
        }
    }
    
    /**
     * Maps an effect id to a new effect; phase and kind are passed separately, so several ids
     * share a movement phase but differ in drawing and flash. Setting triggered makes
     * updateEffects move the effect toward the target. Ids not listed add nothing.
     */
    public final void triggerEffect2(final int effectId, final boolean mirrored, final int amount, final Actor source, final Actor target) {
        switch (effectId) {
            case 11: {
                // Phase 2 moves at speed 8 and deals amount directly on hit; kind 15 draws with
                // the ring sprite.
                this.createEffect((byte)2, (byte)15, mirrored, source.getCenterX(), source.position.y + 32, amount, source, target, null).triggered = true;
                break;
            }
            case 12: {
                this.createEffect((byte)12, (byte)7, mirrored, source.getCenterX(), source.position.y + 24, amount, source, target, null).triggered = true;
                break;
            }
            case 18: {
                // Starts an over-time effect of kind 10 at once, with y 56 and no anchor; amount
                // must be packed as getOrCreateEffect expects.
                this.getOrCreateEffect((byte)10, 0, 14 << 2, amount, source, target, null, false);
                break;
            }
            case 19:
            case 111: {
                // The default kind 11 draws a frame from the source's own image; a flagged source
                // picks another sprite-based kind.
                byte kind = 11;
                if (source.flagged) {
                    if (source.kindId == 9 || source.kindId == 13) {
                        // For these source kinds the effect starts at the source's raw x, not its
                        // centre, and uses kind 14.
                        this.createEffect((byte)effectId, (byte)14, mirrored, source.position.x, source.position.y, amount, source, target, null).triggered = true;
                        return;
                    }
                    if (source.kindId == 11) {
                        kind = 15;
                    }
                    else if (source.actionCode == 10) {
                        kind = 22;
                    }
                    else if (source.kindId == 8) {
                        if (source.actionCode == 90) {
                            kind = 24;
                        }
                        else {
                            kind = 23;
                        }
                    }
                }
                // Starts 17 above the source's position at its centre x, so updateEffects then
                // nudges y toward the band from target y + 4 to target y + 24.
                this.createEffect((byte)effectId, kind, mirrored, source.getCenterX(), source.position.y + 17, amount, source, target, null).triggered = true;
                break;
            }
            case 20: {
                // The amount is negated, so a hit passes a negative value to applyEffect.
                this.createEffect((byte)2, (byte)8, mirrored, source.position.x, source.position.y + 48, -amount, source, target, null).triggered = true;
                break;
            }
            case 44: {
                this.createEffect((byte)44, (byte)20, mirrored, source.getCenterX(), source.position.y + 17, amount, source, target, null).triggered = true;
                break;
            }
            case 55: {
                // Negated over-time effect anchored on the target, so draw centres frame 51 above
                // the target.
                this.getOrCreateEffect((byte)19, 0, 5 << 2, amount, source, target, target, true);
                break;
            }
            case 65: {
                this.createEffect((byte)65, (byte)12, mirrored, source.position.x, source.position.y + 48, amount, source, target, null).triggered = true;
                break;
            }
            case 66: {
                // low byte: state to set on the target, high byte: duration in seconds
                final int state = amount & 0xFF;
                final int seconds = amount >> 8;
                // For example, amount 0x0305 sets state 5 for 3 seconds; this effect is not
                // triggered, so it never moves or hits.
                final Effect stateEffect = this.createEffect((byte)66, (byte)9, false, 0, 14 << 2, state, source, target, null);
                target.pendingState = (byte)state;
                // updateEffects clears target.pendingState once currentTime reaches this deadline,
                // then removes the effect.
                stateEffect.timestamp = GameScreen2.currentTime + seconds * 1000;
                break;
            }
            case 91:
            case 93: {
                this.createEffect((byte)effectId, (byte)6, mirrored, source.getCenterX(), source.position.y + 17, amount, source, target, null).triggered = true;
                break;
            }
            case 92: {
                // Starts 60 to the side of the target that faces the source, for example at target
                // x + 60 when the source is to its right; kind 21 then falls diagonally onto the
                // target.
                final int sideOffset = (source.position.x > target.position.x) ? 60 : -60;
                this.createEffect((byte)92, (byte)21, false, target.position.x + sideOffset, target.position.y + 90, amount, source, target, null).triggered = true;
                break;
            }
            case 94: {
                // Red flash on the next draw; no effect is added.
                this.flashColor = 16711680;
                break;
            }
            case 95: {
                // Kind 16 falls diagonally like kind 21, but phase 2 resolves the hit as plain
                // damage.
                this.createEffect((byte)2, (byte)16, false, target.position.x + 60, target.position.y + 90, amount, source, target, null).triggered = true;
                break;
            }
        }
    }
    
    /**
     * Adds untargeted phase-0 effects anchored on actor, so their x and y are offsets from the
     * actor; they are never triggered, and they stay until removeEffectsOf or
     * removeEffectsTargeting removes them.
     */
    public final void triggerEvent(final short eventId, final Actor actor) {
        switch (eventId) {
            case 11: {
                // The x offset is the actor's centre minus its position, so draw, after adding the
                // anchor's x, places the explosion at the actor's centre.
                this.createEffect((byte)0, (byte)17, false, actor.getCenterX() - actor.position.x, 32, 2, actor, null, actor);
                // The first use creates the shared explosion sprite and later uses restart it;
                // draw's kind-17 case relies on this sprite existing.
                if (this.explosionSprite == null) {
                    this.explosionSprite = new Sprite2(12);
                    this.explosionSprite.persistent = true;
                    break;
                }
                this.explosionSprite.setAnimation(12);
                return;
            }
            case 12: {
                this.createEffect((byte)0, (byte)4, false, actor.getCenterX() - actor.position.x, 32, 1, actor, null, actor);
                return;
            }
            case 20: {
                // Two effects, 8 to the right and 8 to the left of the anchor, both 48 up.
                this.createEffect((byte)0, (byte)6, false, 8, 48, 1, actor, null, actor);
                this.createEffect((byte)0, (byte)4, false, -8, 48, 1, actor, null, actor);
                break;
            }
            default: {}
        }
    }
    
    /**
     * When all three slots are full, the oldest sprite in slot 0 is dropped; for example, [A, B,
     * C] plus D gives [B, C, D].
     */
    public final void addSprite(final int animationId, final int x, final int y, final boolean mirrored) throws GameException {
        final Sprite2 sprite = new Sprite2(animationId);
        // World y points up, so it is negated for screen space, matching the -worldY that draw
        // uses for effects.
        sprite.setPosition(x, -y);
        if (mirrored) {
            sprite.mirrored = true;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.sprites[i] == null) {
                this.sprites[i] = sprite;
                return;
            }
        }
        for (int i = 0; i < 2; ++i) {
            this.sprites[i] = this.sprites[i + 1];
        }
        this.sprites[2] = sprite;
    }
    
    /**
     * Merges over-time effects: one phase-1 effect exists per kind and target, and a new request
     * only raises it. Its amount and ticks are replaced only when the stored signed amount is
     * smaller than the new one. Its x, y, source and anchor are never changed.
     */
    private final Effect getOrCreateEffect(final byte kind, final int x, final int y, final int packedAmount, final Actor source, final Actor target, final Actor anchor, final boolean negate) {
        // The low byte of packedAmount is the total amount and the high byte is the tick count.
        // For example, 0x0514 gives amount 20 over 5 ticks. A tick count of 0 or less yields null and adds
        // nothing, and that includes high bytes of 0x80 and up, because the cast to byte makes
        // them negative.
        int amount = packedAmount & 0xFF;
        if (negate) {
            amount = -amount;
        }
        final byte repeats;
        if ((repeats = (byte)(packedAmount >> 8)) <= 0) {
            return null;
        }
        // The search uses only phase, kind and target, so the same kind from another source merges
        // into the existing effect.
        for (int i = 0; i < this.effects.size(); ++i) {
            final Effect effect;
            if ((effect = (Effect)this.effects.elementAt(i)).phase == 1 && effect.kind == kind && effect.target == target) {
                if (effect.amount < amount) {
                    effect.amount = amount;
                    effect.repeats = repeats;
                }
                return effect;
            }
        }
        final Effect newEffect = new Effect();
        newEffect.kind = kind;
        newEffect.phase = 1;
        newEffect.x = x;
        newEffect.y = y;
        newEffect.source = source;
        newEffect.target = target;
        newEffect.anchor = anchor;
        newEffect.amount = amount;
        newEffect.repeats = repeats;
        this.effects.addElement(newEffect);
        return newEffect;
    }
    
    /**
     * Adds the effect unconditionally and returns it, so callers can set triggered or timestamp on
     * the returned object.
     */
    private final Effect createEffect(final byte phase, final byte kind, final boolean mirrored, final int x, final int y, final int amount, final Actor source, final Actor target, final Actor anchor) {
        final Effect effect = new Effect();
        effect.kind = kind;
        effect.phase = phase;
        effect.mirrored = mirrored;
        effect.x = x;
        effect.y = y;
        effect.amount = amount;
        effect.source = source;
        effect.target = target;
        effect.anchor = anchor;
        this.effects.addElement(effect);
        return effect;
    }
    
    /**
     * Runs one step for every effect: applies due ticks, expires phase-66 state effects, and moves
     * triggered projectiles, resolving those that hit. Each removal steps i back with i-- so the
     * element shifted into slot i is still visited in this pass.
     */
    public final void updateEffects(final GameScreen gameScreen) throws GameException {
        for (int i = 0; i < this.effects.size(); ++i) {
            final Effect effect;
            if ((effect = (Effect)this.effects.elementAt(i)).phase == 1) {
                // effect over time, applied at most once per second
                final long currentTime;
                // Ticks only when more than 1000 has passed since the stored timestamp, so a slow
                // update never deals two ticks at once.
                if ((currentTime = GameScreen2.currentTime) > effect.timestamp + 1000L) {
                    effect.timestamp = currentTime;
                    // Dividing what remains by the ticks left spreads the remainder onto later
                    // ticks; for example, 22 over 5 ticks gives 4, 4, 4, 5, 5, and the whole 22 is
                    // dealt by the last tick.
                    final short tickAmount = (effect.repeats == 0) ? 0 : ((short)(effect.amount / effect.repeats));
                    effect.amount -= tickAmount;
                    final int dealt;
                    // The amount is negated before it is applied, so a negated (negative) stored
                    // amount reaches applyEffect as a positive value; a number is shown only when
                    // the result is non-zero.
                    if ((dealt = effect.target.applyEffect(-tickAmount, 1, false, effect.source)) != 0) {
                        gameScreen.showDamageNumber((short)dealt, effect.target, effect.target.position.x, true);
                    }
                    --effect.repeats;
                    if (effect.repeats <= 0) {
                        this.effects.removeElementAt(i--);
                    }
                }
            }
            else {
                // A phase-66 effect stays in the list until its deadline passes.
                if (effect.phase == 66) {
                    final long now = GameScreen2.currentTime;
                    if (effect.timestamp > now) {
                        continue;
                    }
                    effect.target.pendingState = 0;
                }
                else {
                    // Untriggered effects, such as phase 0 from triggerEvent, are kept but never
                    // moved or removed here.
                    if (!effect.triggered) {
                        continue;
                    }
                    boolean hit = false;
                    final Actor target = effect.target;
                    if (effect.kind == 16 || effect.kind == 21) {
                        // Falls 8 per update along a 45-degree line, and x is recomputed from y
                        // and the target rather than stepped.
                        effect.y -= 8;
                        if (effect.x > target.position.x) {
                            // x stays on the side where it started; for example, starting at
                            // target y + 90, the first update gives y + 82 and x = target x + 52.
                            effect.x = target.position.x + effect.y - target.position.y - 30;
                        }
                        else {
                            effect.x = target.position.x - effect.y + target.position.y + 30;
                        }
                        // The hit comes when y falls below target y + 30; from y + 90 that is the
                        // eighth update, at y + 26.
                        if (effect.y < target.position.y + 30 && !effect.mirrored) {
                            hit = true;
                        }
                    }
                    else {
                        // Other projectiles move by speed per update, set by phase. The vertical
                        // position is nudged into the band from target y + 4 to target y + 24. A
                        // hit comes when the effect is within speed of the target horizontally.
                        int speed = 0;
                        switch (effect.phase) {
                            case 2:
                            case 65: {
                                speed = 8;
                                break;
                            }
                            case 12: {
                                speed = 16;
                                break;
                            }
                            case 19:
                            case 44:
                            case 111: {
                                speed = 12;
                                break;
                            }
                            case 91:
                            case 93: {
                                speed = 20;
                                break;
                            }
                        }
                        if (effect.y > effect.target.position.y + 24) {
                            effect.y -= speed / 4;
                        }
                        if (effect.y < effect.target.position.y + 4) {
                            effect.y += speed / 4;
                        }
                        // Mirrored effects step the other way and so move away from the target;
                        // they can never set hit.
                        final int step = effect.mirrored ? -speed : speed;
                        if (target.position.x < effect.x - speed) {
                            effect.x -= step;
                        }
                        else if (target.position.x > effect.x + speed) {
                            effect.x += step;
                        }
                        else if (!effect.mirrored) {
                            hit = true;
                        }
                    }
                    // The range 0 to 392 is the only exit for a mirrored effect, which is
                    // otherwise never removed here.
                    if (effect.mirrored && (effect.x < 0 || effect.x > 392)) {
                        this.effects.removeElementAt(i--);
                        continue;
                    }
                    if (!hit) {
                        continue;
                    }
                    // These phases turn on contact into a negated over-time effect on the target,
                    // merged through getOrCreateEffect, with effect.amount passed as its packed
                    // amount and tick count.
                    if (effect.phase == 19) {
                        this.getOrCreateEffect((byte)18, 0, 5 << 2, effect.amount, effect.source, target, target, true);
                    }
                    else if (effect.phase == 65) {
                        this.getOrCreateEffect((byte)12, 0, 15 << 1, effect.amount, effect.source, target, target, true);
                    }
                    else if (effect.phase == 91) {
                        this.getOrCreateEffect((byte)18, 0, 68 >> 2, effect.amount, effect.source, target, target, true);
                    }
                    else if (effect.phase == 93) {
                        // Phase 93 deals no damage here; the source pushes the target by the
                        // amount.
                        effect.source.pushActor(target, effect.amount);
                    }
                    else {
                        boolean b2 = false;
                        // For phase 44 the high byte is a status id applied for 4000, and only the
                        // low byte is kept as damage.
                        if (effect.amount > 0 && effect.phase == 44) {
                            target.applyStatus(effect.amount >> 8, 4000);
                            effect.amount &= 0xFF;
                        }
                        final int dealt = target.applyEffect((short)effect.amount, effect.phase, true, effect.source);
                        // The flag passed to showDamageNumber is false for phases 111 and 44.
                        if (effect.phase == 111 || effect.phase == 44 || effect.phase == 19) {
                            b2 = true;
                        }
                        gameScreen.showDamageNumber((short)dealt, target, target.position.x, !b2);
                        if (dealt > 0) {
                            // knock the target away from the source
                            int push = 2 * effect.amount / 3;
                            // The push points away from the source, and the lift is a third of the
                            // amount; for example, amount 30 pushes 20 and lifts 10.
                            if (target.position.x < effect.source.position.x) {
                                push = -push;
                            }
                            target.moveTo((short)(target.position.x + push), (short)(target.position.y + effect.amount / 3));
                        }
                    }
                    // Phase 92 also leaves animation 16 at the impact point, mirrored when it
                    // landed on the target's right.
                    if (effect.phase == 92) {
                        this.addSprite(16, effect.x, effect.y, effect.x > target.position.x);
                    }
                    // A hit sets the next draw's flash from the effect's kind; kinds 12 and 21 set
                    // none and keep any flash already pending.
                    switch (effect.kind) {
                        case 4: {
                            this.flashColor = 128;
                            break;
                        }
                        case 6: {
                            this.flashColor = 65280;
                            break;
                        }
                        case 7: {
                            this.flashColor = 11184895;
                            break;
                        }
                        case 8: {
                            this.flashColor = 32896;
                            break;
                        }
                        default: {
                            this.flashColor = 16774600;
                            break;
                        }
                        case 12:
                        case 21: {
                            break;
                        }
                    }
                }
                // Reached by an expired phase-66 effect and by any triggered effect that hit, so
                // each hit resolves only once.
                this.effects.removeElementAt(i--);
            }
        }
    }
    
    /**
     * The sprite faces the other way when the effect is left of the target, and flips again when
     * the effect is mirrored; it is advanced before painting.
     */
    private static void drawSprite(final Graphics graphics, final Sprite2 sprite, final Effect effect) throws GameException {
        final boolean leftOfTarget = effect.x < effect.target.position.x;
        sprite.mirrored = (effect.mirrored != leftOfTarget);
        sprite.nextFrame();
        sprite.paint(graphics);
    }
    
    /**
     * All drawing happens in a coordinate system moved by the view offset; world y is negated on
     * the way to screen space.
     */
    public final void draw(final Graphics graphics, final int viewX, final int viewY) throws GameException {
        // A flash takes over the whole call: nothing else is drawn or advanced, and it shows for
        // this one draw only.
        if (this.flashColor != 0) {
            graphics.setColor(this.flashColor);
            graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            this.flashColor = 0;
            return;
        }
        graphics.translate(-viewX, -viewY);
        for (int i = 0; i < 3; ++i) {
            final Sprite2 sprite;
            if ((sprite = this.sprites[i]) != null) {
                sprite.paint(graphics);
                // A finished sprite is painted once more before its slot is cleared; otherwise it
                // advances after painting.
                if (sprite.isFinished()) {
                    this.sprites[i] = null;
                }
                else {
                    sprite.nextFrame();
                }
            }
        }
        for (int j = 0; j < this.effects.size(); ++j) {
            final Effect effect;
            final byte kind = (effect = (Effect)this.effects.elementAt(j)).kind;
            int worldX = effect.x;
            int worldY = effect.y;
            // Without an anchor, x and y are world coordinates; with one, they are offsets from
            // the anchor's current position, so the effect follows it.
            if (effect.anchor != null) {
                worldX += effect.anchor.position.x;
                worldY += effect.anchor.position.y;
            }
            switch (kind) {
                // The frame comes from the source's own image, shifted 10 left; it is flipped when
                // mirrored equals being left of the target.
                case 11: {
                    final int imageId = effect.source.imageId;
                    final boolean leftOfTarget = effect.x < effect.target.position.x;
                    FrameImages.drawFrame(graphics, imageId, effect.mirrored == leftOfTarget, worldX - 10, -worldY);
                    break;
                }
                case 20: {
                    // Frame 63 is centred horizontally on the effect's x.
                    FrameImages.drawFrame(graphics, 63, effect.x < effect.target.position.x != effect.mirrored, worldX - FrameImages.frameWidth(63) / 2, -worldY);
                    break;
                }
                case 15: {
                    // One ring sprite serves every kind-15 effect; it is created lazily and marked
                    // persistent.
                    if (this.ringSprite == null) {
                        this.ringSprite = new Sprite2(13);
                        this.ringSprite.persistent = true;
                    }
                    this.ringSprite.setPosition(worldX, -worldY);
                    drawSprite(graphics, this.ringSprite, effect);
                    break;
                }
                case 14:
                case 22:
                case 23:
                case 24: {
                    // The shared sprite is built anew, with its kind's animation id, when the kind
                    // differs from the one it was built for.
                    if ((this.bodySprite == null) || this.bodyKind != kind) {
                        this.bodyKind = kind;
                        // Animation ids: 14 uses 10, 22 uses 89, 24 uses 185, and 23 keeps the
                        // default 118.
                        int animationId = 118;
                        if (kind == 14) {
                            animationId = 10;
                        }
                        else if (kind == 22) {
                            animationId = 89;
                        }
                        else if (kind == 24) {
                            animationId = 185;
                        }
                        this.bodySprite = new Sprite2(animationId);
                        this.bodySprite.persistent = true;
                    }
                    // Kind 14 shifts the sprite 3 left and the others shift it 10 left.
                    final int xOffset = (kind == 14) ? 3 : 10;
                    this.bodySprite.setPosition(worldX - xOffset, -worldY);
                    drawSprite(graphics, this.bodySprite, effect);
                    break;
                }
                case 16: {
                    FrameImages.drawFrame(graphics, 64, false, worldX, -worldY);
                    break;
                }
                case 17: {
                    // Unlike the slot sprites, the explosion advances before it is painted.
                    this.explosionSprite.setPosition(worldX, -worldY);
                    this.explosionSprite.nextFrame();
                    this.explosionSprite.paint(graphics);
                    // A finished explosion restarts at animation 12, so it loops for as long as
                    // kind-17 effects remain.
                    if (this.explosionSprite.isFinished()) {
                        this.explosionSprite.setAnimation(12);
                        break;
                    }
                    break;
                }
                case 21: {
                    if (this.smokeSprite == null) {
                        this.smokeSprite = new Sprite2(17);
                        this.smokeSprite.persistent = true;
                    }
                    this.smokeSprite.setPosition(worldX, -worldY);
                    drawSprite(graphics, this.smokeSprite, effect);
                    break;
                }
                case 18:
                case 19: {
                    final Actor anchor;
                    if ((anchor = effect.anchor) != null) {
                        // These kinds ignore the effect's own x and y: frame 51 for kind 19 and 81
                        // for kind 18, centred on the anchor 48 above it; with no anchor nothing
                        // is drawn.
                        int frame = (kind == 19) ? 51 : 81;
                        FrameImages.drawFrame(graphics, frame, false, anchor.position.x - FrameImages.frameWidth(frame) / 2, -48 - anchor.position.y);
                        break;
                    }
                    break;
                }
            }
        }
        // Undoes the earlier translate so later painting on the same Graphics uses unshifted
        // coordinates.
        graphics.translate(viewX, viewY);
    }
}
