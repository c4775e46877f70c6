package events

/** Posted on EventBus when the SKU details have been queried. */
class SkuUpdateEvent
