/*
 * Builds a Codec for saved data out of two functions that write it to and read it from a
 * CompoundTag. Encoding converts the saved tag into whatever format the caller's ops use, and
 * decoding converts the input back to NBT before loading it.
 */
package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.util.NbtOpsUtil;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** A codec that round-trips saved data through its own CompoundTag save and load. */
final class NbtSavedDataCodec {
    private NbtSavedDataCodec() {}

    static <D> Codec<D> of(Function<D, CompoundTag> save, Function<CompoundTag, D> load) {
        return Codec.of(new Encoder<D>() {
            @Override
            public <T> DataResult<T> encode(D data, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored, so the encoded value is only the saved tag converted into
                // the target format.
                return DataResult.success(NbtOpsUtil.instance().convertTo(ops, save.apply(data)));
            }
        }, new Decoder<D>() {
            @Override
            public <T> DataResult<Pair<D, T>> decode(DynamicOps<T> ops, T input) {
                Tag tag = ops.convertTo(NbtOpsUtil.instance(), input);
                // Input that is not a compound, such as a list or a number, is loaded as an empty
                // CompoundTag, so load always receives a tag.
                CompoundTag compound = tag instanceof CompoundTag c ? c : new CompoundTag();
                // The whole input is returned as the remainder of the pair.
                return DataResult.success(Pair.of(load.apply(compound), input));
            }
        });
    }
}
