/*
 * Declares an empty class with no properties, constructor parameters or methods.
 */
package com.wellano.joinevent.network.response

class RewardStatus
