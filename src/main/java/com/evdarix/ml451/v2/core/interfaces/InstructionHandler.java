/*
 * Declares the single entry point through which an Instruction is delivered.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface InstructionHandler {
    void handleInstruction(Instruction instruction);
}
