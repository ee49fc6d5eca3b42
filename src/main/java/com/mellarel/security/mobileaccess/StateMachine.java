package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synchronous state machine: a table of (from states, event) to (new state, handler), built with
 * {@code transitionTo(S).from(S...).withEvent(E).handler(action)}. On a trigger the new state is set before
 * the handler runs, so a handler may trigger again. An event with no transition from the current state is
 * ignored with a warning.
 */
class StateMachine<S, E> {
    private static final Logger LOG = LoggerFactory.getLogger(StateMachine.class);

    interface TransitionAction<S> {
        /** @param state the state being left */
        void call(Object dataObject, S state);
    }

    private final List<Transition> mTransitions = new ArrayList<>();
    private S mCurrentState;

    StateMachine(S initialState) {
        mCurrentState = initialState;
    }

    S getCurrentState() {
        return mCurrentState;
    }

    Transition transitionTo(S state) {
        final Transition transition = new Transition(state);
        mTransitions.add(transition);
        return transition;
    }

    void trigger(E event) {
        trigger(event, null);
    }

    void trigger(E event, Object data) {
        final S from = mCurrentState;
        for (Transition transition : mTransitions) {
            if (event.equals(transition.mEvent) && transition.mFrom.contains(from)) {
                mCurrentState = transition.mTo;
                if (transition.mAction != null) {
                    transition.mAction.call(data, from);
                }
                return;
            }
        }
        LOG.warn("Event {} ignored in state {}", event, from);
    }

    class Transition {
        private final S mTo;
        private List<S> mFrom = new ArrayList<>();
        private E mEvent;
        private TransitionAction<S> mAction;

        private Transition(S to) {
            mTo = to;
        }

        @SafeVarargs
        final Transition from(S... states) {
            mFrom = Arrays.asList(states);
            return this;
        }

        Transition withEvent(E event) {
            mEvent = event;
            return this;
        }

        /** Ends this transition; returns the machine for the next one. */
        StateMachine<S, E> handler(TransitionAction<S> action) {
            mAction = action;
            return StateMachine.this;
        }
    }
}
