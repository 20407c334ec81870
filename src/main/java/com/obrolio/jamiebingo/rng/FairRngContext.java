/*
 * Makes one action's random source visible to deeper code on the same thread: push it before the
 * roll, pop it after, and current() returns the innermost source or null. Null arguments make push
 * and pop no-ops, so the two stay balanced. pop removes the top entry whichever source is passed,
 * and it drops the deque once the stack is empty.
 */
package com.obrolio.jamiebingo.rng;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Thread-local stack of random sources for the action currently being rolled. */
public final class FairRngContext {
    private static final ThreadLocal<Deque<RandomSource>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private FairRngContext() {}

    public static void push(@Nullable RandomSource random) {
        if (random != null) STACK.get().push(random);
    }

    public static void pop(@Nullable RandomSource random) {
        if (random == null) return;
        Deque<RandomSource> stack = STACK.get();
        if (!stack.isEmpty()) stack.pop();
        if (stack.isEmpty()) STACK.remove();
    }

    public static @Nullable RandomSource current() {
        Deque<RandomSource> stack = STACK.get();
        return stack.isEmpty() ? null : stack.peek();
    }
}
