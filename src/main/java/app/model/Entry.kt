package app.model

// A numbered entry with its payload and text, e.g. a status code with the headers and body of a reply.
class Entry(val number: Int, val payload: Any?, val text: Any?)
