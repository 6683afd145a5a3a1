package request

class Payload

// Scratch record of a period: findCurrentItem writes the player's current period uid into it.
class ResourceKey(var uid: Any? = null)
