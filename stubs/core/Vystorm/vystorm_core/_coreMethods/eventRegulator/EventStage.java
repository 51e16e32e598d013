/* Stand-in for Vystorm Core's EventStage (Vystorm.vystorm_core._coreMethods.eventRegulator): run order. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public enum EventStage { PROTECT, ACT, OBSERVE }
