/*
 * Counts consecutive confirmed hits by the local player for the combo counter module. register
 * hooks the attack callback and queues each attack on a living target, together with that target's
 * hurt time and health at that moment. tick, run every client tick, compares those baselines with
 * the target's current state and credits at most one hit per tick. The combo resets when the local
 * player is hurt, loses health, dies or goes idle. Any change of player UUID, connection or level
 * clears all state.
 */
package com.renrevia.ybthebrosclient.hud;

import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ComboCounterTracker {
	/**
	 * A queued attack must be confirmed within 0.9 s. The combo breaks 2.5 s after the last
	 * confirmed hit.
	 */
	private static final long HIT_CONFIRM_WINDOW_NANOS = 900_000_000L;
	private static final long COMBO_IDLE_RESET_NANOS = 2_500_000_000L;
	/**
	 * When eight attacks are pending, the oldest is dropped to make room.
	 */
	private static final int MAX_PENDING_ATTACKS = 8;
	private static final int MAX_COMBO = 9999;

	private static final Deque<PendingAttack> PENDING = new ArrayDeque<>();
	private static int combo;
	private static int lastLocalHurtTime;
	private static float lastLocalHealth;
	private static long lastConfirmedHitNanos;
	private static UUID trackedPlayerId;
	private static Object trackedConnection;
	private static Object trackedLevel;

	private ComboCounterTracker() {
	}

	/*
		Attacks are only queued here; they count towards the combo once the target shows a new hurt
		animation or a health drop, so clicks that deal no damage are not counted.
		*/
	public static void register() {
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			Minecraft client = Minecraft.getInstance();
			// Always returns PASS, so the attack itself goes ahead unchanged and the tracker only
			// observes it.
			if (client == null || !level.isClientSide() || client.player != player || player.isSpectator() || !ConfigManager.isModuleEnabled(HudModule.COMBO_COUNTER)) {
				return InteractionResult.PASS;
			}
			if (entity instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
				ensureSession(client);
				queueAttack(livingTarget);
			}
			return InteractionResult.PASS;
		});
	}

	/*
		The pending deque is bounded, so the confirmation scan stays small; expired attacks are dropped
		before they can be credited by an unrelated later hurt event.
		*/
	public static void tick(Minecraft client) {
		if (client == null || client.player == null || client.level == null || client.getConnection() == null || !ConfigManager.isModuleEnabled(HudModule.COMBO_COUNTER)) {
			resetAll();
			return;
		}
		ensureSession(client);

		int currentLocalHurtTime = Math.max(0, client.player.hurtTime);
		float currentLocalHealth = safeHealth(client.player.getHealth());
		// The 0.001 tolerance ignores float noise; going from 20.0 to 19.9995 is not a drop.
		boolean localHealthDropped = currentLocalHealth + 0.001F < lastLocalHealth;
		// A rising hurtTime means a new hurt animation on the local player, and taking damage ends
		// the combo.
		if (client.player.isDeadOrDying() || currentLocalHurtTime > lastLocalHurtTime || localHealthDropped) {
			breakCombo();
		}
		// Baselines move forward every tick, so a single hurt or health drop breaks the combo only
		// once.
		lastLocalHurtTime = currentLocalHurtTime;
		lastLocalHealth = currentLocalHealth;

		long now = System.nanoTime();
		confirmPendingHits(now);
		// The combo ends after a while without confirmed hits.
		if (combo > 0 && lastConfirmedHitNanos > 0L && now - lastConfirmedHitNanos >= COMBO_IDLE_RESET_NANOS) {
			breakCombo();
		}
	}

	public static int combo() {
		return Math.max(0, combo);
	}

	private static void ensureSession(Minecraft client) {
		if (client == null || client.player == null || client.getConnection() == null) {
			resetAll();
			return;
		}
		UUID playerId = client.player.getUUID();
		Object connection = client.getConnection();
		Object level = client.level;
		// After the reset, the current hurt time and health become the baselines. This keeps an
		// animation already in progress from being read as a fresh hit on the next tick.
		if (!playerId.equals(trackedPlayerId) || trackedConnection != connection || trackedLevel != level) {
			resetAll();
			trackedPlayerId = playerId;
			trackedConnection = connection;
			trackedLevel = level;
			lastLocalHurtTime = Math.max(0, client.player.hurtTime);
			lastLocalHealth = safeHealth(client.player.getHealth());
		}
	}

	private static void queueAttack(LivingEntity target) {
		if (target == null) {
			return;
		}
		long now = System.nanoTime();
		while (PENDING.size() >= MAX_PENDING_ATTACKS) {
			PENDING.removeFirst();
		}
		// Baselines are clamped at zero, and the expiry is stored as an absolute nanoTime.
		PENDING.addLast(new PendingAttack(target, Math.max(0, target.hurtTime), Math.max(0.0F, target.getHealth()), now + HIT_CONFIRM_WINDOW_NANOS));
	}

	private static void confirmPendingHits(long now) {
		Entity confirmedTarget = null;
		Iterator<PendingAttack> iterator = PENDING.iterator();
		while (iterator.hasNext()) {
			PendingAttack pending = iterator.next();
			LivingEntity target = pending.target();
			// Removed targets and attacks past their window are discarded so a later, unrelated
			// hurt event cannot credit them.
			if (target == null || target.isRemoved() || now > pending.expiresAtNanos()) {
				iterator.remove();
				continue;
			}
			boolean newHurtAnimation = Math.max(0, target.hurtTime) > pending.baselineHurtTime();
			boolean healthDropped = target.getHealth() + 0.001F < pending.baselineHealth();
			if (newHurtAnimation || healthDropped) {
				// The combo is capped so the displayed value stays bounded.
				combo = Math.min(MAX_COMBO, combo + 1);
				lastConfirmedHitNanos = now;
				confirmedTarget = target;
				iterator.remove();
				// Stopping at the first match credits at most one hit per tick.
				break;
			}
		}
		if (confirmedTarget != null) {
			Entity finalConfirmedTarget = confirmedTarget;
			// Drops every other pending attack on the same target, so several clicks that produce
			// one hurt event count once.
			PENDING.removeIf(other -> other.target() == finalConfirmedTarget);
		}
	}

	/**
	 * Also clears pending attacks, so clicks queued before the break cannot be credited
	 * afterwards.
	 */
	private static void breakCombo() {
		combo = 0;
		lastConfirmedHitNanos = 0L;
		PENDING.clear();
	}

	private static void resetAll() {
		breakCombo();
		lastLocalHurtTime = 0;
		lastLocalHealth = 0.0F;
		trackedPlayerId = null;
		trackedConnection = null;
		trackedLevel = null;
	}

	private static float safeHealth(float health) {
		// NaN or infinite health becomes 0.
		return Float.isFinite(health) ? Math.max(0.0F, health) : 0.0F;
	}

	private record PendingAttack(LivingEntity target, int baselineHurtTime, float baselineHealth, long expiresAtNanos) {
	}
}
