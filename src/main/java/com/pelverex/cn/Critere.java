package com.pelverex.cn;

/**
 * A search criterion of an object. Objet only holds a list of them; nothing reads one yet.
 */
public class Critere {
}
