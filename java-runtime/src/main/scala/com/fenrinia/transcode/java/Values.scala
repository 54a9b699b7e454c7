package com.fenrinia.transcode.java

/** The value of the contract language's Unit type; all instances are equal. */
final case class Unit()

final case class Party(value: String)

final case class ContractId[T](value: String)
