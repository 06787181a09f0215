/*
 * Four tones a meter verification result can carry: positive, warning, negative and neutral.
 */
package com.garvimex.verification

public enum class MeterVerificationTone {
  POSITIVE,
  
  WARNING,
  
  NEGATIVE,
  
  NEUTRAL,
  ;
}
