/*
 * Mixin into ServerLevel that lets a level use weather data supplied by SeparateDimensionManager
 * in place of the server's shared weather. It also keeps weather start/stop broadcasts inside the
 * level's own dimension. The manager is told before each weather-cycle tick runs. It is also told
 * before the level resets its weather cycle.
 */
package com.obrolio.jamiebingo.mixin;

import com.obrolio.jamiebingo.world.SeparateDimensionManager;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.saveddata.WeatherData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class ServerLevelWeatherMixin {

    @Inject(method = "getWeatherData", at = @At("HEAD"), cancellable = true)
    private void jamiebingo$useLocalWeatherMirror(CallbackInfoReturnable<WeatherData> cir) {
        ServerLevel level = (ServerLevel)(Object)this;
        WeatherData local = SeparateDimensionManager.weatherDataFor(level);
        // The override applies only when the manager returns a distinct object. If it returns null
        // or the server's own WeatherData, vanilla's lookup runs unchanged.
        if (local != null && local != level.getServer().getWeatherData()) {
            cir.setReturnValue(local);
        }
    }

    @Inject(method = "advanceWeatherCycle", at = @At("HEAD"))
    private void jamiebingo$refreshSharedForecast(CallbackInfo ci) {
        // Injected at HEAD, so the manager is called before any of vanilla's weather-cycle logic
        // for this tick.
        SeparateDimensionManager.prepareWeatherTick((ServerLevel)(Object)this);
    }

    @Inject(method = "resetWeatherCycle", at = @At("HEAD"))
    private void jamiebingo$detachWeatherAfterSleep(CallbackInfo ci) {
        SeparateDimensionManager.markWeatherClearedBySleep((ServerLevel)(Object)this);
    }

    @Redirect(method = "advanceWeatherCycle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastAll(Lnet/minecraft/network/protocol/Packet;)V"))
    private void jamiebingo$scopeWeatherStartStop(PlayerList playerList, Packet<?> packet) {
        ServerLevel level = (ServerLevel)(Object)this;
        // Vanilla sends this packet to every player. The dimension-scoped overload limits it to
        // players in this level's dimension, so players elsewhere do not see the rain toggle.
        playerList.broadcastAll(packet, level.dimension());
    }
}
